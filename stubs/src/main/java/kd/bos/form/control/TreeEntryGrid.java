// Stand-in for the host platform's tree entry grid (an entry grid whose rows nest by parent id).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
