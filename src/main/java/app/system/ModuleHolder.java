/*
 * Immutable holder for one module reference.
 */
package app.system;

import com.pelvilia.receiver.webpage.WebPageModule;

public final class ModuleHolder {

    public final WebPageModule module;

    public ModuleHolder(WebPageModule module) {
        this.module = module;
    }
}
