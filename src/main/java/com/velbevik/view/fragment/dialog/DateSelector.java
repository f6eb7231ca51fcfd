package com.velbevik.view.fragment.dialog;

public class DateSelector extends BaseDialogFragment
{
}
