package com.velbevik.view.component.list;

public class LinearListView extends android.widget.LinearLayout
{
}
