/*
 * Draws a floating bottom tab bar of two to five tabs, built in code over a layered glass-style
 * background, with a second glass pill that slides under the active tab. A caller drives it
 * through update, which validates the tab list, rebuilds the tab views only when keys or icons
 * change, then applies labels, the active key and visibility, and fades and stretches the bar in
 * when it becomes shown. Taps go through select, which recolours the tabs, animates the pill and
 * reports the key to the SelectionListener. The items map, tabs list and active key are shared
 * state that configureTabs writes and update, select and positionSelector read.
 */
package com.taldenia.appkit.nativeplugin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Children are stacked in z-order: the glass surface at the back, the selector pill above it, and
 * the row of tabs on top. This lets the pill show through behind the icons and labels.
 */
final class NativeBottomBarView extends FrameLayout {

    /**
     * Receives the key of a tab the user tapped. It is not called for changes made through update.
     */
    interface SelectionListener {
        void onSelect(String key);
    }

    private static final int ACTIVE = Color.rgb(255, 76, 82);
    private static final int INACTIVE = Color.rgb(192, 191, 188);
    private static final int TAB_VERTICAL_INSET_DP = 4;
    private static final int TAB_HORIZONTAL_INSET_DP = 7;
    private static final int SELECTOR_VERTICAL_INSET_DP = 7;
    private static final float OUTER_CORNER_RADIUS_DP = 26f;
    private static final float SELECTED_CORNER_RADIUS_DP = 10f;
    private static final long APPEARANCE_DURATION_MS = 220L;
    private static final long SELECTOR_DURATION_MS = 210L;
    /**
     * Fast-start, slow-finish curve shared by the appearance animation and the selector animation.
     */
    private static final Interpolator EASE_OUT = new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    private final SelectionListener listener;
    private final Typeface interTypeface;
    private final View glassSurface;
    private final View selector;
    private final LinearLayout tabsContainer;
    /**
     * Maps each tab key to its views. A LinkedHashMap keeps the same order as tabs, so select's
     * loop walks the tabs left to right.
     */
    private final Map<String, TabItem> items = new LinkedHashMap<>();
    /**
     * Tab keys in display order. A key's index here is its column, which positionSelector turns
     * into the pill's offset.
     */
    private final List<String> tabs = new ArrayList<>();
    /**
     * Key of the highlighted tab. configureTabs resets it to the first tab when a new tab set no
     * longer contains it.
     */
    private String active = "";
    /**
     * Tab keys followed by icon names, as strings. Labels are left out, so a change of label alone
     * updates the text without rebuilding the tab views.
     */
    private String configurationSignature = "";
    /**
     * Each ticker is kept so a running animation can be stopped before a new one starts and when
     * the view is detached.
     */
    private MotionTicker appearanceTicker;
    private MotionTicker selectorTicker;

    NativeBottomBarView(Context context, SelectionListener listener) {
        super(context);
        this.listener = listener;
        interTypeface = typefaceFromAsset(context, "public/fonts/Inter-Variable.ttf");
        // The bar starts hidden, and has no tabs, until update asks for it to be shown.
        setVisibility(View.GONE);
        setElevation(dp(context, 2));
        // The float radius is truncated to whole dp and then rounded to pixels. For example, 26 dp
        // at density 2.625 gives 68.25, which rounds to 68 px.
        setOutlineProvider(new RoundedOutlineProvider(dp(context, (int) OUTER_CORNER_RADIUS_DP)));
        // Clipping to the rounded outline keeps the pill and the tabs inside the bar's corners.
        setClipToOutline(true);

        glassSurface = new View(context);
        glassSurface.setBackground(new LiquidGlassDrawable(context, false));
        // The BACKGROUND provider asks LiquidGlassDrawable.getOutline for the shape, which is a
        // uniform rounded rectangle.
        glassSurface.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        glassSurface.setClipToOutline(true);
        addView(glassSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        selector = new View(context);
        selector.setBackground(new LiquidGlassDrawable(context, true));
        // Starts one pixel wide. positionSelector sets the real width and height once the bar has
        // been measured.
        addView(selector, new LayoutParams(1, LayoutParams.MATCH_PARENT));

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setGravity(Gravity.CENTER);
        LayoutParams tabsLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Tabs are inset 7 dp on the sides and 4 dp top and bottom. The pill uses the same side
        // inset, so its columns line up with the tabs.
        tabsLayout.setMargins(
            dp(context, TAB_HORIZONTAL_INSET_DP),
            dp(context, TAB_VERTICAL_INSET_DP),
            dp(context, TAB_HORIZONTAL_INSET_DP),
            dp(context, TAB_VERTICAL_INSET_DP)
        );
        addView(tabsContainer, tabsLayout);
        // With a null array the count is 0, which fails validation, so this call leaves the bar
        // with no tabs.
        configureTabs(null, new JSObject());
    }

    void update(String activeKey, boolean visible, JSArray tabsJson, JSObject labelsJson) {
        // An invalid tab list is ignored here, so the bar keeps its previous tabs rather than
        // clearing them.
        configureTabs(tabsJson, labelsJson);
        // An unknown or missing active key leaves the current selection unchanged.
        if (items.containsKey(activeKey)) active = activeKey;

        for (String key : tabs) {
            TabItem item = items.get(key);
            if (item == null) continue;
            // A label in labelsJson overrides both the tab's own label and the key fallback set by
            // configureTabs. For example, with tab {key:"home", label:"Home"} and labels
            // {home:"Start"}, the tab shows "Start". If labelsJson has no entry, the current text
            // is kept.
            String label = labelsJson.optString(key, item.label.getText().toString());
            item.setLabel(label, interTypeface);
            item.root.setContentDescription(label);
            item.setActive(key.equals(active));
        }

        // Captured before setVisibility changes the value, so the fade-in runs only on a change
        // from hidden to shown.
        boolean willAnimateIn = visible && getVisibility() != VISIBLE;
        // Also captured before the change, so a repeated update during the fade-in can tell that
        // the animation should keep running.
        boolean isAnimatingIn = appearanceTicker != null && appearanceTicker.isRunning();
        setVisibility(visible ? VISIBLE : GONE);
        if (willAnimateIn) {
            if (appearanceTicker != null) appearanceTicker.stop();
            // Alpha starts at 0.01 rather than 0. At progress 0 the bar has alpha 0.01 and scaleY
            // 0.92; at progress 1 it reaches 1 and 1.
            setAlpha(0.01f);
            setScaleY(0.92f);
            appearanceTicker = new MotionTicker(APPEARANCE_DURATION_MS, EASE_OUT, progress -> {
                setAlpha(0.01f + progress * 0.99f);
                setScaleY(0.92f + progress * 0.08f);
            }, null);
            appearanceTicker.start();
        } else if (!visible || !isAnimatingIn) {
            if (appearanceTicker != null) appearanceTicker.stop();
            setAlpha(1f);
            setScaleY(1f);
        }
        // Posted so it runs after the pending layout, when getWidth has a value. It does not
        // animate, and it returns early if an animation is still running and the size is
        // unchanged.
        post(() -> positionSelector(false));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops both tickers so they do not keep driving a view that has left its window.
        if (appearanceTicker != null) appearanceTicker.stop();
        if (selectorTicker != null) selectorTicker.stop();
        super.onDetachedFromWindow();
    }

    /**
     * Validates a tab list and, when it is valid and its key or icon set changed, replaces every
     * tab view. The list needs two to five entries, each with a non-empty, unique "key". Any
     * failure leaves the current tabs, items and signature untouched. Labels are reapplied on
     * every valid call.
     */
    private void configureTabs(JSArray tabsJson, JSObject labelsJson) {
        int count = tabsJson == null ? 0 : tabsJson.length();
        boolean valid = count >= 2 && count <= 5;
        List<String> nextTabs = new ArrayList<>();
        List<String> nextIcons = new ArrayList<>();
        List<String> nextLabels = new ArrayList<>();
        if (valid) for (int index = 0; index < count; index += 1) {
            JSONObject tab = tabsJson.optJSONObject(index);
            if (tab == null || tab.optString("key").isEmpty()) { valid = false; break; }
            String key = tab.optString("key");
            if (nextTabs.contains(key)) { valid = false; break; }
            nextTabs.add(key);
            nextIcons.add(tab.optString("androidIcon"));
            // The label falls back first to labelsJson and then to the key itself. For example,
            // {key:"inbox"} with no label anywhere shows "inbox".
            nextLabels.add(tab.optString("label", labelsJson.optString(key, key)));
        }
        if (valid) {
            String nextSignature = nextTabs.toString() + nextIcons.toString();
            if (!nextSignature.equals(configurationSignature)) {
                configurationSignature = nextSignature;
                // Views, items and keys are cleared together, so the three stay in step for the
                // rebuild below.
                tabsContainer.removeAllViews(); items.clear(); tabs.clear(); tabs.addAll(nextTabs);
                if (!tabs.contains(active)) active = tabs.get(0);
                for (int index = 0; index < tabs.size(); index += 1) {
                    String key = tabs.get(index);
                    // Icon names are resolved as drawable resources of the app package.
                    // getIdentifier returns 0 for an unknown name, and the next line then uses a
                    // stock help icon.
                    int icon = nextIcons.get(index).isEmpty() ? 0 : getResources().getIdentifier(nextIcons.get(index), "drawable", getContext().getPackageName());
                    if (icon == 0) icon = android.R.drawable.ic_menu_help;
                    TabItem item = new TabItem(getContext(), icon, index == 0, interTypeface);
                    // key is a new variable on each pass, so every click listener captures its own
                    // tab key.
                    item.root.setOnClickListener(view -> select(key, true));
                    // Width 0 with weight 1 gives each tab an equal share of the row.
                    tabsContainer.addView(item.root, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                    items.put(key, item);
                }
            }
            for (int index = 0; index < tabs.size(); index += 1) {
                TabItem item = items.get(tabs.get(index));
                if (item != null) item.setLabel(nextLabels.get(index), interTypeface);
            }
        }
    }

    /**
     * Ignores unknown keys. When emit is false the change is visual only: no haptic and no
     * listener call.
     */
    private void select(String key, boolean emit) {
        if (!items.containsKey(key)) return;
        active = key;
        for (Map.Entry<String, TabItem> entry : items.entrySet()) entry.getValue().setActive(entry.getKey().equals(key));
        // Animated, unlike the snap that update posts. The early return in positionSelector lets
        // this animation finish even if an update arrives during it.
        positionSelector(true);
        if (emit) {
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            listener.onSelect(key);
        }
    }

    private static Typeface typefaceFromAsset(Context context, String assetPath) {
        try {
            return Typeface.createFromAsset(context.getAssets(), assetPath);
        } catch (RuntimeException ignored) {
            return Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        }
    }

    /**
     * Sizes the pill to one tab column and moves it under the active tab. For example, a bar 360
     * px wide at density 2 leaves 360 - 2*14 = 332 px; with 4 tabs each column is 83 px. The third
     * tab, index 2, moves the pill to 166 px, and a bar 128 px tall gives a pill 128 - 2*14 = 100
     * px tall.
     */
    private void positionSelector(boolean animated) {
        int horizontalPadding = dp(getContext(), TAB_HORIZONTAL_INSET_DP);
        int verticalPadding = dp(getContext(), SELECTOR_VERTICAL_INSET_DP);
        int availableWidth = getWidth() - horizontalPadding * 2;
        // Before the first layout the width is 0, so nothing is placed until a later call.
        if (availableWidth <= 0) return;
        // Integer division drops leftover pixels. For example, 332 px over 3 tabs gives 110 px
        // columns, with 2 px unused at the right.
        int itemWidth = availableWidth / Math.max(1, tabs.size());
        // If active is not in tabs, index stays 0 and the pill sits under the first tab.
        int index = 0; for (int i = 0; i < tabs.size(); i += 1) if (tabs.get(i).equals(active)) { index = i; break; }
        updateSelectorCornerRadii();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) selector.getLayoutParams();
        int selectorHeight = getHeight() - verticalPadding * 2;
        // setLayoutParams is called only on a real size change, which avoids asking for a new
        // layout on every call.
        boolean layoutChanged = params.width != itemWidth || params.height != selectorHeight;
        if (layoutChanged) {
            params.width = itemWidth;
            params.height = selectorHeight;
            params.leftMargin = horizontalPadding;
            params.topMargin = verticalPadding;
            selector.setLayoutParams(params);
        }
        // The left margin already sets the pill at the first column, so the translation only adds
        // whole column widths.
        float targetTranslation = index * itemWidth;
        boolean isAnimating = selectorTicker != null && selectorTicker.isRunning();
        // A non-animated call, for instance the one update posts, must not cut short a running tap
        // animation unless the size changed. A size change makes the old target wrong, so it goes
        // on and snaps.
        if (!animated && !layoutChanged && isAnimating) return;
        if (selectorTicker != null) selectorTicker.stop();
        if (!animated) {
            selector.setTranslationX(targetTranslation);
            selector.setScaleX(1f);
            selector.setScaleY(1f);
            return;
        }
        // The animation starts from wherever the pill is now, including partway through a previous
        // animation that the stop above interrupted.
        float start = selector.getTranslationX();
        float distance = targetTranslation - start;
        // Pivots at the pill's centre, so the shrink from 0.94 back to 1 grows evenly around it
        // rather than from a corner.
        selector.setPivotX(itemWidth / 2f);
        selector.setPivotY(selectorHeight / 2f);
        selector.setScaleX(0.94f);
        selector.setScaleY(0.94f);
        selectorTicker = new MotionTicker(SELECTOR_DURATION_MS, EASE_OUT, progress -> {
            selector.setTranslationX(start + distance * progress);
            float scale = 0.94f + progress * 0.06f;
            selector.setScaleX(scale);
            selector.setScaleY(scale);
        }, null);
        selectorTicker.start();
    }

    private void updateSelectorCornerRadii() {
        Drawable background = selector.getBackground();
        if (!(background instanceof LiquidGlassDrawable)) return;
        // The four values are read as top-left, top-right, bottom-right and bottom-left, in the
        // order setSelectedCornerRadii takes them.
        float[] radii = NativeBottomBarSelectorShape.cornerRadiiPx();
        ((LiquidGlassDrawable) background).setSelectedCornerRadii(
            radii[0], radii[1], radii[2], radii[3]
        );
    }

    /**
     * Rounds to whole pixels for layout sizes and margins. For example, 7 dp at density 2.75 gives
     * 19.25, which rounds to 19.
     */
    private static int dp(Context context, int v) {
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The float form does not round. It is used for elevation, where fractional pixels are
     * accepted.
     */
    private static float dp(Context context, float v) {
        return v * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Views for one tab: an icon over a single-line label in a vertical column, which serves as
     * the click target.
     */
    private static final class TabItem {
        final LinearLayout root;
        final ImageView icon;
        final TextView label;

        TabItem(Context context, int iconResId, boolean firstItem, Typeface typeface) {
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setClickable(true);
            root.setFocusable(true);
            root.setContentDescription("");

            icon = new ImageView(context);
            icon.setImageResource(iconResId);
            // The first tab's icon gets an extra 2 dp of top padding, which shrinks it slightly
            // inside its fixed 21 dp box.
            if (firstItem) icon.setPadding(0, dp(context, 2), 0, 0);
            root.addView(icon, new LinearLayout.LayoutParams(dp(context, 21), dp(context, 21)));

            label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(INACTIVE);
            label.setTextSize(10f);
            label.setTypeface(typeface);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            );
            labelLayout.topMargin = dp(context, 1);
            root.addView(label, labelLayout);
            // New tabs start in the inactive colour. The caller marks the active tab afterwards.
            setActive(false);
        }

        void setLabel(String text, Typeface typeface) {
            label.setText(text);
            label.setTypeface(typeface);
        }

        /**
         * Icon tint and label colour always change together. The selected flag lets drawable and
         * accessibility states follow the highlight.
         */
        void setActive(boolean active) {
            int color = active ? ACTIVE : INACTIVE;
            icon.setImageTintList(ColorStateList.valueOf(color));
            label.setTextColor(color);
            root.setSelected(active);
        }
    }

    /**
     * Clips the bar to a rounded rectangle with a fixed pixel radius, sized from the view's
     * current width and height.
     */
    private static final class RoundedOutlineProvider extends ViewOutlineProvider {
        private final float radius;

        RoundedOutlineProvider(float radius) { this.radius = radius; }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }

    /**
     * Paints a dark glass look: a diagonal fill, cool and warm radial glows from opposite corners,
     * a top sheen, an outer rim and a fainter inner rim. The selected flag switches to the pill's
     * smaller radius and slightly brighter colours. Shaders depend on the bounds, so they are
     * rebuilt in onBoundsChange.
     */
    private static final class LiquidGlassDrawable extends Drawable {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint topLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint coolRefractionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint warmRefractionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint innerRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path clippingPath = new Path();
        private final Path shapePath = new Path();
        private final Path innerRimPath = new Path();
        /**
         * Each array holds eight values, an x and y radius for each corner in the order
         * Path.addRoundRect expects: top-left, top-right, bottom-right, bottom-left. Requested
         * values are what was asked for. Effective values are clamped to the current bounds. The
         * other two arrays are derived from them for the inner paths.
         */
        private final float[] requestedCornerRadii = new float[8];
        private final float[] effectiveCornerRadii = new float[8];
        private final float[] shapeCornerRadii = new float[8];
        private final float[] innerRimCornerRadii = new float[8];
        private final float radius;
        private final boolean selected;
        private final float density;

        LiquidGlassDrawable(Context context, boolean selected) {
            density = context.getResources().getDisplayMetrics().density;
            radius = dp(selected ? SELECTED_CORNER_RADIUS_DP : OUTER_CORNER_RADIUS_DP);
            this.selected = selected;
            setUniformCornerRadii(radius);
            rimPaint.setStyle(Paint.Style.STROKE);
            rimPaint.setStrokeWidth(dp(selected ? 0.56f : 0.62f));
            innerRimPaint.setStyle(Paint.Style.STROKE);
            // The inner rim is never thinner than 0.75 px. At density 1, 0.34 dp would be 0.34 px,
            // so 0.75 is used.
            innerRimPaint.setStrokeWidth(Math.max(0.75f, dp(0.34f)));
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            rect.set(bounds);
            // Width and height are at least 1, which keeps the radius clamp and gradient radii
            // positive for empty bounds.
            float width = Math.max(1f, bounds.width());
            float height = Math.max(1f, bounds.height());
            updateEffectiveCornerRadii(width, height);
            // The clipping path follows the full bounds, while the filled shape in draw is inset
            // by half the rim stroke.
            addRoundRect(clippingPath, rect, effectiveCornerRadii);
            int[] surfaceColors = selected ? new int[] {
                Color.argb(250, 18, 16, 20),
                Color.argb(247, 7, 8, 10),
                Color.argb(250, 2, 3, 5)
            } : new int[] {
                Color.argb(253, 13, 15, 18),
                Color.argb(250, 4, 5, 7),
                Color.argb(252, 1, 2, 3)
            };
            fillPaint.setShader(new LinearGradient(
                bounds.left,
                bounds.top,
                bounds.right,
                bounds.bottom,
                surfaceColors,
                new float[] {0f, 0.5f, 1f},
                Shader.TileMode.CLAMP
            ));
            topLightPaint.setShader(new LinearGradient(
                bounds.left,
                bounds.top,
                bounds.left,
                bounds.bottom,
                selected ? new int[] {
                    Color.argb(62, 244, 249, 255),
                    Color.argb(13, 226, 240, 255),
                    Color.TRANSPARENT
                } : new int[] {
                    Color.argb(52, 237, 247, 255),
                    Color.argb(11, 216, 234, 255),
                    Color.TRANSPARENT
                },
                new float[] {0f, 0.05f, 0.15f},
                Shader.TileMode.CLAMP
            ));
            coolRefractionPaint.setShader(new RadialGradient(
                bounds.left + width * 0.05f,
                bounds.top + height * 0.04f,
                Math.max(width * 0.30f, height * 1.35f),
                selected ? new int[] {
                    Color.argb(94, 219, 241, 255),
                    Color.argb(26, 181, 214, 249),
                    Color.TRANSPARENT
                } : new int[] {
                    Color.argb(82, 201, 232, 255),
                    Color.argb(22, 147, 192, 241),
                    Color.TRANSPARENT
                },
                new float[] {0f, 0.33f, 1f},
                Shader.TileMode.CLAMP
            ));
            warmRefractionPaint.setShader(new RadialGradient(
                bounds.right - width * 0.05f,
                bounds.bottom - height * 0.03f,
                Math.max(width * 0.28f, height * 1.25f),
                selected ? new int[] {
                    Color.argb(76, 255, 96, 101),
                    Color.argb(20, 237, 44, 56),
                    Color.TRANSPARENT
                } : new int[] {
                    Color.argb(64, 255, 104, 111),
                    Color.argb(17, 226, 43, 56),
                    Color.TRANSPARENT
                },
                new float[] {0f, 0.36f, 1f},
                Shader.TileMode.CLAMP
            ));
            rimPaint.setShader(new LinearGradient(
                bounds.left,
                bounds.top,
                bounds.right,
                bounds.bottom,
                selected ? new int[] {
                    Color.argb(112, 239, 249, 255),
                    Color.argb(32, 255, 146, 151),
                    Color.argb(58, 177, 202, 233)
                } : new int[] {
                    Color.argb(96, 228, 242, 255),
                    Color.argb(20, 255, 130, 138),
                    Color.argb(48, 165, 190, 222)
                },
                new float[] {0f, 0.52f, 1f},
                Shader.TileMode.CLAMP
            ));
            innerRimPaint.setShader(new LinearGradient(
                0f,
                bounds.top,
                0f,
                bounds.bottom,
                Color.argb(selected ? 30 : 22, 231, 243, 255),
                Color.argb(selected ? 4 : 3, 9, 12, 18),
                Shader.TileMode.CLAMP
            ));
        }

        /**
         * Only the selector pill accepts custom corners; the bar's own drawable returns at once.
         * The clipping path is rebuilt at once for the current bounds. Shaders do not depend on
         * the radii, so they are left as they are.
         */
        void setSelectedCornerRadii(
            float topLeft,
            float topRight,
            float bottomRight,
            float bottomLeft
        ) {
            if (!selected) return;
            requestedCornerRadii[0] = requestedCornerRadii[1] = topLeft;
            requestedCornerRadii[2] = requestedCornerRadii[3] = topRight;
            requestedCornerRadii[4] = requestedCornerRadii[5] = bottomRight;
            requestedCornerRadii[6] = requestedCornerRadii[7] = bottomLeft;
            Rect bounds = getBounds();
            float width = Math.max(1f, bounds.width());
            float height = Math.max(1f, bounds.height());
            updateEffectiveCornerRadii(width, height);
            rect.set(bounds);
            addRoundRect(clippingPath, rect, effectiveCornerRadii);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            // Insetting by half the rim stroke keeps the whole stroke inside the bounds. The
            // corner radii are reduced by the same amount so the curves stay parallel.
            float innerInset = rimPaint.getStrokeWidth() / 2f;
            rect.inset(innerInset, innerInset);
            insetCornerRadii(shapeCornerRadii, innerInset);
            addRoundRect(shapePath, rect, shapeCornerRadii);
            canvas.drawPath(shapePath, fillPaint);
            canvas.save();
            // The glows and the sheen are clipped to the outer rounded shape, so their wide radial
            // reach cannot paint past the corners.
            canvas.clipPath(clippingPath);
            canvas.drawPath(shapePath, coolRefractionPaint);
            canvas.drawPath(shapePath, warmRefractionPaint);
            canvas.drawPath(shapePath, topLightPaint);
            canvas.restore();
            canvas.drawPath(shapePath, rimPaint);
            float innerHighlightInset = innerInset + dp(0.82f);
            // The inner rim sits 0.82 dp further in. Its radii are reduced by the total inset, but
            // never below 0.
            rect.inset(dp(0.82f), dp(0.82f));
            insetCornerRadii(innerRimCornerRadii, innerHighlightInset);
            addRoundRect(innerRimPath, rect, innerRimCornerRadii);
            canvas.drawPath(innerRimPath, innerRimPaint);
            // rect was changed by the insets above, so it is reset to the bounds for the next draw
            // and for setSelectedCornerRadii.
            rect.set(getBounds());
        }

        @Override
        public void getOutline(Outline outline) {
            // The outline always uses the uniform base radius, even after setSelectedCornerRadii
            // has set custom corners.
            outline.setRoundRect(getBounds(), radius);
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
            topLightPaint.setAlpha(alpha);
            coolRefractionPaint.setAlpha(alpha);
            warmRefractionPaint.setAlpha(alpha);
            rimPaint.setAlpha(alpha);
            innerRimPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
            topLightPaint.setColorFilter(colorFilter);
            coolRefractionPaint.setColorFilter(colorFilter);
            warmRefractionPaint.setColorFilter(colorFilter);
            rimPaint.setColorFilter(colorFilter);
            innerRimPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Always translucent, since every colour in the gradients has alpha below 255 or is
            // transparent.
            return PixelFormat.TRANSLUCENT;
        }

        private float dp(float value) {
            return value * density;
        }

        private void setUniformCornerRadii(float value) {
            for (int index = 0; index < requestedCornerRadii.length; index += 1) {
                requestedCornerRadii[index] = value;
            }
        }

        /**
         * Clamps each radius to half the shorter side so opposite corners cannot overlap. For
         * example, a 26 dp radius at density 3 is 78 px; on a bar 64 px tall it becomes 32 px.
         */
        private void updateEffectiveCornerRadii(float width, float height) {
            float maximumRadius = Math.min(width, height) / 2f;
            for (int index = 0; index < effectiveCornerRadii.length; index += 1) {
                effectiveCornerRadii[index] = Math.min(requestedCornerRadii[index], maximumRadius);
            }
        }

        private void insetCornerRadii(float[] target, float inset) {
            for (int index = 0; index < target.length; index += 1) {
                target[index] = Math.max(0f, effectiveCornerRadii[index] - inset);
            }
        }

        /**
         * Resets first, so each call replaces the shape instead of adding another rectangle to the
         * same path.
         */
        private void addRoundRect(Path path, RectF bounds, float[] radii) {
            path.reset();
            path.addRoundRect(bounds, radii, Path.Direction.CW);
        }
    }
}
