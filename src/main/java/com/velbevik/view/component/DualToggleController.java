package com.velbevik.view.component;

public class DualToggleController
{
}
