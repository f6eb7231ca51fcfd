package com.velbevik.view.component;

public class SwitchButtonSmall extends android.widget.CompoundButton
{
}
