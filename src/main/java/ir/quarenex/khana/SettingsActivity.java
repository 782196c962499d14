/*
 * Builds the settings screen in code as a scrolling column of section headers and rows inside
 * container. Every row comes from createRow. addChoice adds a row whose summary names the current
 * option and opens an OptionClickListener. addSwitch adds a row with a Switch tied to a
 * DocumentStore flag key through SettingSwitchListener. buildItems lays out the whole screen after
 * clearing container, so it can run again to show changed values, such as the direction row that
 * exists only in horizontal mode.
 */
package ir.quarenex.khana;

import util.FileUtils;

import app.reader.ActionClickListener;
import app.reader.BaseActivity;
import app.reader.DocumentStore;
import app.reader.OptionClickListener;
import app.reader.PageRef;
import app.reader.SettingSwitchListener;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import ir.quarenex.khana.full.R;

public final class SettingsActivity extends BaseActivity {

	public DocumentStore store;
	public LinearLayout container;

	public void addHeader(int titleRes) {
		TextView header = new TextView(this);
		header.setText(titleRes);
		header.setTextColor(getResources().getColor(R.color.accent));
		header.setTypeface(Typeface.DEFAULT_BOLD);
		header.setTextSize(14);
		header.setPadding(dpToPx(16), dpToPx(20), dpToPx(16), dpToPx(6));
		container.addView(header);
	}

	/**
	 * Returns the row without adding it, so each caller can append its own control and listener. A
	 * null summary leaves only the title.
	 */
	public LinearLayout createRow(String title, String summary) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(dpToPx(56));
		row.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));

		// Ripple
		TypedValue value = new TypedValue();
		// The theme attribute is resolved to a drawable resource. If the theme does not define it,
		// the row simply has no background.
		if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true))
			row.setBackgroundResource(value.resourceId);

		LinearLayout texts = new LinearLayout(this);
		texts.setOrientation(LinearLayout.VERTICAL);

		TextView titleView = new TextView(this);
		titleView.setTextAppearance(this, android.R.style.TextAppearance_Material_Subhead);
		titleView.setText(title);
		texts.addView(titleView);

		if (summary != null) {
			TextView summaryView = new TextView(this);
			summaryView.setTextAppearance(this, android.R.style.TextAppearance_Material_Small);
			summaryView.setText(summary);
			texts.addView(summaryView);
		}

		// A width of 0 with weight 1 lets the texts fill whatever space a later control leaves,
		// such as the Switch in addSwitch, which keeps its natural width at the row's end.
		row.addView(texts, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return row;
	}

	public void buildItems() {
		container.removeAllViews();
		addHeader(R.string.s_general);

		// Language
		addChoice(R.string.s_language, new String[] { "fa", "en" }, new String[] { "فارسی",
				"English" }, ((SharedPreferences) store.storage).getString("lang", "fa"), new PageRef(this,
				0));

		// Reading
		addHeader(R.string.s_reading);
		// Direction matters only for horizontal paging, so the rtl choice appears only when
		// horizontal is set. Because the flag is read at build time, the row appears or disappears
		// only when buildItems runs again.
		boolean horizontal = store.getFlag("horizontal");
		addChoice(R.string.s_mode, new String[] { "v", "h" }, new String[] {
				getString(R.string.mode_vertical), getString(R.string.mode_horizontal) }, horizontal ? "h"
				: "v", new PageRef(this, 1));
		if (horizontal) {
			boolean rtl = store.getFlag("rtl");
			addChoice(R.string.s_direction, new String[] { "ltr", "rtl" }, new String[] {
					getString(R.string.dir_ltr), getString(R.string.dir_rtl) }, rtl ? "rtl" : "ltr",
					new PageRef(this, 2));
		}
		// Night mode is stored as a string that defaults to off. It is read straight from
		// store.storage, which must be a SharedPreferences or the cast throws.
		addChoice(R.string.s_night, new String[] { "off", "on", "system" }, new String[] {
				getString(R.string.night_off), getString(R.string.night_on),
				getString(R.string.night_system) }, ((SharedPreferences) store.storage).getString("night",
				"off"), new PageRef(this, 3));
		addSwitch(R.string.s_dark_pages, R.string.s_dark_pages_sum, "dark_pages", null);
		addSwitch(R.string.s_resume, R.string.s_resume_sum, "resume", null);
		addSwitch(R.string.s_keep_on, R.string.s_keep_on_sum, "keep_on", null);
		addSwitch(R.string.s_page_num, R.string.s_page_num_sum, "page_number", null);
		addSwitch(R.string.s_handle, R.string.s_handle_sum, "handle", null);
		addSwitch(R.string.s_auto_hide, R.string.s_auto_hide_sum, "auto_hide", null);

		// Tools
		addHeader(R.string.s_tools);
		// Recents is the only switch given a PageRef callback (index 4); all the others pass null.
		addSwitch(R.string.s_recents, R.string.s_recents_sum, "recents", new PageRef(this, 4));
		addSwitch(R.string.s_goto, R.string.s_goto_sum, "go_to", null);
		addSwitch(R.string.s_bookmarks, R.string.s_bookmarks_sum, "bookmarks", null);
		addSwitch(R.string.s_share, R.string.s_share_sum, "share", null);

		// Editing
		addHeader(R.string.s_editing);
		addSwitch(R.string.s_edit, R.string.s_edit_sum, "edit", null);
		addSwitch(R.string.s_highlight, R.string.s_highlight_sum, "highlight", null);
		addSwitch(R.string.s_pen, R.string.s_pen_sum, "pen", null);
		addSwitch(R.string.s_text, R.string.s_text_sum, "text", null);
		addSwitch(R.string.s_forms, R.string.s_forms_sum, "forms", null);

		// ── Logo ────────────────────────────────────────────────
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.about_logo);
		// A 96 dp square logo, centred below the last section with 32 dp of space above it.
		LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dpToPx(96), dpToPx(96));
		logoLp.gravity = Gravity.CENTER_HORIZONTAL;
		logoLp.topMargin = dpToPx(32);
		logoLp.bottomMargin = dpToPx(8);
		container.addView(logo, logoLp);
	}

	public void addChoice(int titleRes, String[] values, String[] labels, String current, PageRef callback) {
		// Falls back to the first option when current matches no value. values and labels are
		// parallel arrays, so night set to system gives index 2 and the summary night_system.
		int selected = 0;
		for (int i = 0; i < values.length; i++)
			if (values[i].equals(current))
				selected = i;
		// labels must be at least as long as values, or labels[selected] throws.
		LinearLayout row = createRow(getString(titleRes), labels[selected]);
		row.setOnClickListener(new OptionClickListener(this, titleRes, labels, selected, callback, values));
		container.addView(row);
	}

	public void addSwitch(int titleRes, int summaryRes, String key, PageRef callback) {
		LinearLayout row = createRow(getString(titleRes), getString(summaryRes));
		Switch toggle = new Switch(this);
		// The stored flag sets the starting state. The listener is attached after setChecked, so
		// this initial setting does not report a change.
		toggle.setChecked(store.getFlag(key));
		toggle.setPaddingRelative(dpToPx(12), 0, 0, 0);
		toggle.setOnCheckedChangeListener(new SettingSwitchListener(this, key, callback));
		// The row's own click listener is built around the switch rather than the activity.
		row.setOnClickListener(new ActionClickListener(toggle, 1));
		row.addView(toggle);
		container.addView(row);
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		store = DocumentStore.getInstance(this);
		setTitle(R.string.settings);
		// getActionBar returns null when the theme has no action bar, so the up arrow is enabled
		// only when one exists.
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		ScrollView scroll = new ScrollView(this);
		container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(0, 0, 0, dpToPx(24));
		scroll.addView(container);
		setContentView(scroll);
		FileUtils.setupWindow(this);
		buildItems();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate arrives as android.R.id.home, and selecting it just
		// finishes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
