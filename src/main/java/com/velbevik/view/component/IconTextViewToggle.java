package com.velbevik.view.component;

public class IconTextViewToggle extends IconTextView
{
}
