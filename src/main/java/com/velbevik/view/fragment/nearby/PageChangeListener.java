/*
 * Keeps the nearby fragment in step with its pager. While scrolling, it tracks targetPage. On a
 * selection, it highlights the subject's tab and stores subjectId and currentPosition. From the
 * scroll state, it derives pageBusy. LoadItemsTask registers it only when there is more than one
 * subject, and it reaches the fragment through that task.
 */
package com.velbevik.view.fragment.nearby;

import android.support.v4.view.ViewPager;

import com.velbevik.model.SubjectItem;
import com.velbevik.tools.AndroidUtils;

final class PageChangeListener implements ViewPager.OnPageChangeListener
{

    final LoadItemsTask task;

    PageChangeListener(LoadItemsTask task) { this.task = task; }

    /**
     * Tracks the page the user is scrolling toward.
     */
    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
    {
        final BaseNearbyFragment fragment = task.fragment;
        // Both branches give the same result: targetPage becomes position + 1 when the offset
        // exceeds 0.05, else position. For example, position 2 with offset 0.3 gives 3, and with
        // offset 0.02 gives 2.
        if (position == fragment.anchorPage)
        {
            if (positionOffset > .05)
            {
                final int target = position + 1;
                if (target != fragment.targetPage)
                {
                    fragment.targetPage = target;
                }
            }
            else
            {
                if (position != fragment.targetPage)
                {
                    fragment.targetPage = position;
                }
            }

        }
        else
        {
            if (positionOffset > .05)
            {
                final int target = position + 1;
                if (target != fragment.targetPage)
                {
                    fragment.targetPage = target;
                }
            }
            else
            {
                if (position != fragment.targetPage)
                {
                    fragment.targetPage = position;
                }
            }

        }
    }

    @Override
    public final void onPageSelected(final int position)
    {
        final BaseNearbyFragment fragment = task.fragment;
        // The subject comes from the pager's current item, not from the position argument; a null
        // item leaves the highlight and subjectId unchanged.
        final SubjectItem item = fragment.adapter.getSubjectItem(fragment.viewPager.getCurrentItem());
        if (item != null)
        {

            final int subjectId = item.subjectId;

            fragment.highlightSubject(subjectId);
            fragment.subjectId = subjectId;
        }
        // Stored even when no item was found.
        fragment.currentPosition = position;
    }

    @Override
    public final void onPageScrollStateChanged(final int state)
    {
        new StringBuilder().append(state).append("  <state ");
        AndroidUtils.noOp();
        // State 0 is the pager's idle state, so pageBusy is false only while idle; canGoBack reads
        // it.
        task.fragment.pageBusy = state != 0;

    }
}
