/*
 * Two publish modes, each with a lowercase label, a priority of 1 or 3, and a fixed display name.
 */
package app.update;

public enum PublishMode {
    /**
     * 局域网发布 (priority=1)
     */
    ALLOW("allow"),

    /**
     * 定向发布 (priority=3)
     */
    DISALLOW("disallow");

    public final String label;

    PublishMode(String label) {
        this.label = label;
    }

    /**
     * 获取优先级数值。
     */
    public int getPriority() {
        // Only DISALLOW gets 3.
        return this == DISALLOW ? 3 : 1;
    }

    /**
     * 获取显示名称。
     */
    public String getDisplayName() {
        return this == DISALLOW ? "定向发布" : "局域网发布";
    }
}
