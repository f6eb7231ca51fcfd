package com.velbevik.view.component.list;

public abstract class CursorListAdapter
{
}
