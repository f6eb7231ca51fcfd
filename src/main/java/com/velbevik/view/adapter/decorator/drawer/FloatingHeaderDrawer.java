package com.velbevik.view.adapter.decorator.drawer;

public class FloatingHeaderDrawer
{
}
