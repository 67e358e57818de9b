// Stand-in for the host platform's listener of grid pager clicks.
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent e);
}
