package com.velbevik.view.fragment.browse;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.velbevik.tools.AndroidUtils;

/**
 * Keeps searchText and the search results in step with the search field.
 */
final class BaseBrowserListFragment$4 implements TextWatcher {
    final BaseBrowserListFragment this$0;
    final View val$cancelSearchButton;
    
    BaseBrowserListFragment$4(final BaseBrowserListFragment this$0, final View val$cancelSearchButton) {
        this.this$0 = this$0;
        this.val$cancelSearchButton = val$cancelSearchButton;
    }
    
    public final void afterTextChanged(final Editable editable) {
    }
    
    public final void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
    }
    
    public final void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
        try {
            if (this.this$0.isSearchOpen) {
                // While search is open, every edit stores the text and reloads the list.
                this.this$0.searchText = charSequence.toString();
                // The cancel button only shows once more than two characters are typed
                if (this.this$0.searchText != null && this.this$0.searchText.length() > 2) {
                    this.val$cancelSearchButton.setVisibility(0);
                }
                else {
                    // INVISIBLE keeps the button's space in the layout.
                    this.val$cancelSearchButton.setVisibility(4);
                }
                this.this$0.reloadData();
                return;
            }
            // While search is closed, any non-empty text opens search, but that text is not
            // stored.
            if (charSequence != null && charSequence.length() > 0) {
                this.this$0.openSearch();
            }
        }
        catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }
}
