/*
 * Holds a selected index over a row of options and gives each slot an icon code. Mode 2 is a
 * two-slot row where each slot is enabled by optionA or optionB. Any other mode has 3 slots, or 4
 * when not compact, plus one more when hasExtra. moveSelection skips disabled slots.
 */
package app.player.ui;

/** Selection state for a row of options, with icon lookup per slot. */
public final class SelectionState {
  public int mode;
  public int index;
  public boolean optionA;
  public boolean optionB;
  public boolean unused;
  public boolean hasExtra;
  public boolean compact;

  public SelectionState() {
    this.mode = 1;
  }

  public SelectionState(
      int mode,
      int index,
      boolean optionA,
      boolean optionB,
      boolean unused,
      boolean hasExtra,
      boolean compact) {
    this.mode = mode;
    this.index = index;
    this.optionA = optionA;
    this.optionB = optionB;
    this.unused = unused;
    this.hasExtra = hasExtra;
    this.compact = compact;
  }

  public int iconFor(int i) {
    if (!isSelectable(i)) {
      return 1;
    }
    if (mode == 2) {
      if (i == 0) {
        // A disabled slot already returned 1 above, so in practice this returns 7 here and 8
        // below.
        return optionA ? 7 : 1;
      }
      return optionB ? 8 : 1;
    }
    if (i == 0) {
      return 2;
    }
    if (i == 1) {
      return 3;
    }
    if (i == 2) {
      return 4;
    }
    if (i == 3 && !compact) {
      return 5;
    }
    // Only reached for the last slot: slot 3 when compact, or slot 4 otherwise. It is selectable
    // only with hasExtra, so the result is 6.
    return hasExtra ? 6 : 1;
  }

  public boolean isSelectable(int i) {
    if (i < 0 || i >= itemCount()) {
      return false;
    }
    if (mode == 2) {
      if (i == 0) {
        return optionA;
      }
      return optionB;
    }
    return true;
  }

  public void moveSelection(int delta) {
    int count = itemCount();
    int next = index;
    for (int i = 0; i < count; i++) {
      // The index wraps around. For example, with count 4, index 3 and delta 1 it gives 0, and
      // index 0 with delta -1 gives 3. This requires delta >= -count, so that the sum stays
      // non-negative.
      next = (next + count + delta) % count;
      if (isSelectable(next)) {
        index = next;
        return;
      }
    }
    // If no slot is selectable after count tries, the index ends on the last slot tried.
    index = next;
  }

  public int itemCount() {
    if (mode == 2) {
      return 2;
    }
    int base = compact ? 3 : 4;
    return hasExtra ? base + 1 : base;
  }
}
