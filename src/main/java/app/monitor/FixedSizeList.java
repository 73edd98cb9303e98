/*
 * AWT list that reports 70 by 20 pixels as both its preferred and minimum size, through the newer
 * and the deprecated size methods alike.
 */
package app.monitor;

import java.awt.Dimension;
import java.awt.List;

class FixedSizeList extends List
{
    private final ArchivePlayer viewer;

    FixedSizeList(ArchivePlayer viewer)
    {
        this.viewer = viewer;
    }

    public Dimension preferredSize()
    {
        return new Dimension(70, 20);
    }

    /**
     * Every size method routes to preferredSize, so changing it alone changes all four answers.
     */
    public Dimension getPreferredSize()
    {
        return preferredSize();
    }

    public Dimension getMinimumSize()
    {
        return preferredSize();
    }

    public Dimension minimumSize()
    {
        return preferredSize();
    }
}
