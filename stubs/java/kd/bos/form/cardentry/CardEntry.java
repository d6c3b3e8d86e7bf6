// Stand-in for the host platform's card entry control (kd.bos), written from this repo's callers.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** An entry shown as cards; the focused card row is in the grid state. */
public class CardEntry extends EntryGrid {
}
