package com.dalvifen.dictbox.activity;

/**
 * The flash cards of the list MainActivity picked (extras "wordlist", "wordlist_type",
 * "SCROLLTOPOSITION"); the same pager as FlashCardActivity.
 */
public class FlashCardWordListActivity extends FlashCardActivity {
}
