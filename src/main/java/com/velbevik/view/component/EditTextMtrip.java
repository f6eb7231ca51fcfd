package com.velbevik.view.component;

public class EditTextMtrip extends android.widget.FrameLayout
{
}
