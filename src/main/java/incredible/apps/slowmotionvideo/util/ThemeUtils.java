/*
 * Manages the selectable colour themes and the light or dark mode. The chosen theme index lives in
 * the static sTheme and the mode in VideoApp.isLight; initPref loads both from shared preferences,
 * and onActivityCreateSetTheme applies them to an activity. show opens a bottom dialog that lists
 * each theme as a colour swatch through ThemeAdapter and also offers light or dark radio buttons.
 * A choice saves the new value and recreates the activity. Helpers read colour attributes from the
 * current or a given theme, and adjustHue() builds a colour filter tied to the selected theme.
 */
package incredible.apps.slowmotionvideo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import incredible.apps.slowmotionvideo.R;
import incredible.apps.slowmotionvideo.VideoApp;
import incredible.apps.slowmotionvideo.view.RobotoTextView;
import incredible.apps.slowmotionvideo.view.ThemeView;

public class ThemeUtils {

    private static final int THEME_DEFAULT = 0;

    /**
     * Index of the selected theme, shared by every caller: it picks the style in themes and the
     * angle in huevalues, and is set by initPref and changeToTheme.
     */
    public static int sTheme;

    /**
     * Position in this array is the theme index that is stored in preferences, kept in sTheme and
     * shown as the grid position in the picker.
     */
    public static int[] themes = {
            R.style.Default,
            R.style.Bubblegum,
            R.style.Granite,
            R.style.Mantis,
            R.style.Mint,
            R.style.Ocean,
            R.style.SeaBlue,
            R.style.Sunburst,
            R.style.Smoke,
            R.style.Twilight,
            R.style.Tomato,
            R.style.Violet,
    };

    /**
     * Paired by index with themes (both hold 12 entries); each value is a hue angle in degrees
     * passed to adjustHue for that theme.
     */
    public static int[] huevalues = {
            24, 158, 42, -24, 2, 34, 15, -133,
            180, 88, -163, 101
    };

    /**
     * Computed once when the class loads, then refreshed in onActivityCreateSetTheme, so it
     * follows later changes to VideoApp.isLight.
     */
    public static int spinnerTextColor = VideoApp.isLight ? Color.BLACK : Color.WHITE;

    /**
     * Hue is concatenated first and saturation second, so saturation acts on the already rotated
     * colours; saturation is always raised by the fixed amount 10.
     */
    public static ColorFilter adjustHue() {
        ColorMatrix cm = new ColorMatrix();
        adjustHue(cm, huevalues[sTheme]);
        adjustSaturation(cm, 10F);
        return new ColorMatrixColorFilter(cm);
    }


    /**
     * Value is clamped to [-100, 100], and 0 leaves cm untouched.
     */
    private static void adjustSaturation(ColorMatrix cm, float value){
        value = cleanValue(value, 100);
        if (value == 0) {
            return;
        }

        // Positive values scale three times as fast as negative ones: 10 gives x = 1 + 30/100 =
        // 1.3, while -50 gives x = 1 - 0.5 = 0.5, and x = 1 yields the identity matrix.
        float x = 1F + ((value > 0) ? 3F * value / 100F : value / 100F);
        float lumR = 0.3086F;
        float lumG = 0.6094F;
        float lumB = 0.0820F;

        float[] mat = new float[]{
            lumR * (1F - x) + x, lumG * (1F - x), lumB * (1F - x), 0F, 0F,
            lumR * (1F - x), lumG * (1F - x) + x, lumB * (1F - x), 0F, 0F,
            lumR * (1F - x), lumG * (1F - x), lumB * (1F - x) + x, 0F, 0F,
            0F, 0F, 0F, 1F, 0F,
            0F, 0F, 0F, 0F, 1F
        };

        // postConcat applies this matrix after whatever cm already holds, so call order decides
        // the order of effects.
        cm.postConcat(new ColorMatrix(mat));
    }

    // Rotates the hue by the given angle in degrees, clamped to [-180, 180].
    private static void adjustHue(ColorMatrix cm, float value) {
        // Degrees are clamped and turned into radians, e.g. 24 becomes 24/180·π ≈ 0.419; an angle
        // of 0 returns early and leaves cm unchanged.
        value = cleanValue(value, 180F) / 180F * (float) Math.PI;
        if (value == 0) {
            return;
        }
        float cosVal = (float) Math.cos(value);
        float sinVal = (float) Math.sin(value);

        float[] mat = new float[]{
            .213F + cosVal * .787F + sinVal * -.213F, .715F + cosVal * -.715F + sinVal * -.715F, .072F + cosVal * -.072F + sinVal * .928F, 0F, 0F,
            .213F + cosVal * -.213F + sinVal * .143F, .715F + cosVal * .285F + sinVal * .140F, .072F + cosVal * -.072F + sinVal * -.283F, 0F, 0F,
            .213F + cosVal * -.213F + sinVal * -.787F, .715F + cosVal * -.715F + sinVal * .715F, .072F + cosVal * .928F + sinVal * .072F, 0F, 0F,
            0F, 0F, 0F, 1F, 0F,
            0F, 0F, 0F, 0F, 1F
        };

        cm.postConcat(new ColorMatrix(mat));
    }

    /**
     * Clamps p_val to [-p_limit, p_limit], e.g. 200 with limit 180 gives 180, -250 gives -180.
     */
    protected static float cleanValue(float p_val, float p_limit) {
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }

    @SuppressLint("NewApi")
    public static void changeToTheme(Activity activity, int theme) {
        // Picking the theme already in use does nothing, which avoids a needless activity restart.
        if (sTheme == theme) {
            return;
        }
        sTheme = theme;
        // recreate rebuilds the activity so its creation code can apply the new sTheme.
        activity.recreate();
    }

    public static void initPref(Context context) {
        // Same preference file and keys that getView writes when the user picks a theme or mode.
        SharedPreferences preferences = context.getSharedPreferences("_theme_pref", Activity.MODE_PRIVATE);
        sTheme = preferences.getInt("_theme_index", THEME_DEFAULT);
        // If no mode was saved yet, the current VideoApp.isLight is kept as the default.
        VideoApp.isLight = preferences.getBoolean("_theme_isLight", VideoApp.isLight);
    }

    @SuppressLint("NewApi")
    public static int onActivityCreateSetTheme(Activity activity) {
        // The base light or dark theme must be set first; the colour style is then overlaid on it
        // with force true, so its attributes win.
        activity.setTheme(VideoApp.isLight ? R.style.AppTheme_Light : R.style.AppTheme);
        spinnerTextColor = VideoApp.isLight ? Color.BLACK : Color.WHITE;
        // The modulo keeps any stored index inside the themes array.
        activity.getTheme().applyStyle(themes[sTheme % themes.length], true);
        // Status bar colour can only be set from Lollipop on; it is read after the overlay so it
        // reflects the chosen colour style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(fetchDarkColor(activity));
        }
        return sTheme;
    }

    public static int fetchAccentColor(Context c) {
        TypedValue typedValue = new TypedValue();
        TypedArray arr =
                c.obtainStyledAttributes(typedValue.data, new int[]{R.attr.vm_colorAccent});
        // Returns 0 when the attribute is absent; the TypedArray is recycled before returning
        // since it is not used after that.
        int color = arr.getColor(0, 0);
        arr.recycle();
        return color;
    }

    public static int fetchDarkColor(Context c) {
        TypedValue typedValue = new TypedValue();
        TypedArray arr =
                c.obtainStyledAttributes(typedValue.data, new int[]{R.attr.vm_colorPrimaryDark});
        int color = arr.getColor(0, 0);
        arr.recycle();
        return color;
    }

    public static int fetchPrimaryColor(Context context) {
        TypedValue typedValue = new TypedValue();
        TypedArray color = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.vm_colorPrimary});
        int primaryColor = color.getColor(0, 0);
        color.recycle();
        return primaryColor;
    }

    public static int fetchThemeColor(Activity context, int index) {
        TypedValue typedValue = new TypedValue();
        // Wrapping the activity with a given theme lets the picker read each theme's primary
        // colour without changing the activity's own theme. themes[index] is read before the try,
        // so an index outside the array throws instead of returning black.
        Context themedContext = new ContextThemeWrapper(context, themes[index]);
        try {
            TypedArray color = themedContext.obtainStyledAttributes(typedValue.data, new int[]{R.attr.vm_colorPrimary});
            int primaryColor = color.getColor(0, 0);
            color.recycle();
            return primaryColor;
        } catch (Exception e) {
            // Any failure while resolving the attribute falls back to black for that swatch.
            return Color.BLACK;
        }
    }

    public static int getDialogWindowColor() {
        return VideoApp.isLight ? Color.WHITE : 0xFF1B282D;
    }

    public static void show(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Dialog background follows the light or dark mode from getDialogWindowColor.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getDialogWindowColor()));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.setCancelable(true);
        dialog.setContentView(getView(activity, dialog));
        // Width fills the screen and, with bottom gravity, the dialog sits as a sheet along the
        // lower edge.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog.show();
    }

    @SuppressLint({"InflateParams","NewApi"})
    private static View getView(final Activity activity, final Dialog dialog) {
        View view = activity.getLayoutInflater().inflate(R.layout.layout_theme_bottomsheet, null);
        GridView rvColor = view.findViewById(R.id.recycler);
        // Grid positions match indices in themes because the adapter shows exactly one cell per
        // theme, in order.
        rvColor.setNumColumns(4);
        rvColor.setAdapter(new ThemeAdapter(activity));
        rvColor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is closed before the activity is recreated.
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();
                // commit writes synchronously, so the new index is stored before the activity
                // restarts and reads it again.
                activity.getApplicationContext().getSharedPreferences("_theme_pref", Activity.MODE_PRIVATE).edit().putInt("_theme_index", position).commit();
                ThemeUtils.changeToTheme(activity, position);
                // Keeps the highlighted swatch in step with the new choice for any adapter still
                // showing it.
                ThemeAdapter.themeId = position;
            }
        });

        Typeface robotoTypeface = RobotoTextView.getRobotoTypeface();
        int accent = fetchAccentColor(activity);

        RadioButton rbDark = view.findViewById(R.id.theme_dark);
        rbDark.setTypeface(robotoTypeface);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rbDark.setButtonTintList(ColorStateList.valueOf(accent));
        }

        RadioButton rbLight = view.findViewById(R.id.theme_light);
        rbLight.setTypeface(robotoTypeface);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rbLight.setButtonTintList(ColorStateList.valueOf(accent));
        }

        RadioGroup radioGroup = view.findViewById(R.id.rg_theme);
        // The listener is cleared before the initial check so that setting the current mode does
        // not trigger a save and a recreate.
        radioGroup.setOnCheckedChangeListener(null);
        radioGroup.check(VideoApp.isLight ? R.id.theme_light : R.id.theme_dark);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                VideoApp.isLight = (checkedId == R.id.theme_light);
                // Saves the mode under the key initPref reads, then recreates so
                // onActivityCreateSetTheme applies the new base theme.
                activity.getApplicationContext().getSharedPreferences("_theme_pref", Activity.MODE_PRIVATE).edit().putBoolean("_theme_isLight", VideoApp.isLight).commit();
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();
                activity.recreate();
            }
        });
        return view;
    }

    private static class ThemeAdapter extends BaseAdapter {

        private final int[] themes;
        private Activity activity;
        /**
         * Static, so every adapter instance shares the highlighted index; each new adapter resets
         * it from sTheme.
         */
        private static int themeId;

        ThemeAdapter(Activity activity) {
            this.activity = activity;
            themeId = ThemeUtils.sTheme;
            themes = ThemeUtils.themes;
        }

        @Override
        public int getCount() {
            return themes.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ThemeHolder holder;
            // Uses the view-holder pattern: a new cell is inflated only when no recycled view is
            // given, and its holder is stored as the tag for reuse.
            if (null == convertView) {
                convertView = activity.getLayoutInflater().inflate(R.layout.item_theme, parent, false);
                holder = new ThemeHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ThemeHolder) convertView.getTag();
            }
            // The colour is looked up again on every bind, since a recycled cell may have shown a
            // different theme.
            int color = ThemeUtils.fetchThemeColor(activity, position);
            holder.view.setColor(color);
            // Only the cell whose position equals themeId is marked selected.
            holder.view.setSelected(themeId == position);
            return convertView;
        }

        private static class ThemeHolder {
            private ThemeView view;

            public ThemeHolder(View view) {
                this.view = view.findViewById(R.id.theme_view);
            }
        }
    }


}
