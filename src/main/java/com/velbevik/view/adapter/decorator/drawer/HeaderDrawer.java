package com.velbevik.view.adapter.decorator.drawer;

public interface HeaderDrawer
{
}
