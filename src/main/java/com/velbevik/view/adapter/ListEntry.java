package com.velbevik.view.adapter;

public class ListEntry
{
}
