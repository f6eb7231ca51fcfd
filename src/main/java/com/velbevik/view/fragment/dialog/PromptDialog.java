package com.velbevik.view.fragment.dialog;

public class PromptDialog extends BaseDialogFragment
{
}
