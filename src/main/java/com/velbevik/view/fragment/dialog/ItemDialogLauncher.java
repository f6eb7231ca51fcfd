package com.velbevik.view.fragment.dialog;

public class ItemDialogLauncher
{
}
