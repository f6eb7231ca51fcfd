package com.velbevik.view.component;

public class SwitchButton extends android.widget.CompoundButton
{
}
