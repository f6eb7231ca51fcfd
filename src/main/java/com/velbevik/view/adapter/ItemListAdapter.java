package com.velbevik.view.adapter;

public class ItemListAdapter
{
}
