package com.velbevik.view.component.list;

public class StickyListHeadersRecyclerGridView extends android.widget.FrameLayout
{
}
