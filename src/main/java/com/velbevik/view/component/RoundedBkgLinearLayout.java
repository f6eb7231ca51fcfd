package com.velbevik.view.component;

public class RoundedBkgLinearLayout extends android.widget.LinearLayout
{
}
