/*
 * Maps level numbers and top-three rank positions to drawable resources bundled with the app.
 * Level lookups clamp out-of-range levels to 0, so callers always get a valid small or big icon.
 * Rank lookups return null outside the first three positions, so callers can fall back to another
 * look.
 */
package com.bralazo.level;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.millionaire.happybuy.R;

/**
 * 图标显示处理类
 *
 */
public class LevelIconUtils {

	// 各种等级对应的小图标
	private static final int[] levelIcons = {
			R.drawable.ic_level_v0, R.drawable.ic_level_v1,
			R.drawable.ic_level_v2, R.drawable.ic_level_v3,
			R.drawable.ic_level_v4, R.drawable.ic_level_v5,
			R.drawable.ic_level_v6, R.drawable.ic_level_v7,
			R.drawable.ic_level_v8, R.drawable.ic_level_v9,
			R.drawable.ic_level_v10, R.drawable.ic_level_v11,
			R.drawable.ic_level_v12, R.drawable.ic_level_v13 };

	// 各种等级对应的大图标，同levelIcons的顺序一致
	private static final int[] levelBigIcons = {
			R.drawable.ic_big_level_v0, R.drawable.ic_big_level_v1,
			R.drawable.ic_big_level_v2, R.drawable.ic_big_level_v3,
			R.drawable.ic_big_level_v4, R.drawable.ic_big_level_v5,
			R.drawable.ic_big_level_v6, R.drawable.ic_big_level_v7,
			R.drawable.ic_big_level_v8, R.drawable.ic_big_level_v9,
			R.drawable.ic_big_level_v10, R.drawable.ic_big_level_v11,
			R.drawable.ic_big_level_v12, R.drawable.ic_big_level_v13 };

	/**
	 * Indexed by zero-based rank and holds only three entries, so ranks 3 and beyond have no icon
	 * here.
	 */
	private static final int[] rankIcons = {
			R.drawable.ic_first,
			R.drawable.ic_second,
			R.drawable.ic_third, };

	/**
	 * 根据等级，获得对应的显示图标
	 */
	public static Drawable getLevelDrawable(Context context, int level) {
		// The arrays hold 14 entries, indices 0 to 13. A level above 13 or below 0 falls back to
		// the level-0 icon, so level 20 shows the same icon as level 0.
		if (level >= levelIcons.length || level < 0) {
			level = 0;
		}

		return context.getResources().getDrawable(levelIcons[level]);
	}

	/**
	 * 根据level，获得对应的等级小图标的资源ID
	 */
	public static int getLevelIconRes(Context context, int level) {
		if (level >= levelIcons.length || level < 0) {
			level = 0;
		}
		return levelIcons[level];
	}

	/**
	 * 获取大图标
	 */
	public static int getLevelBigIconRes(Context context, int level) {
		// Bounds are checked against levelIcons, which relies on both arrays holding 14 entries in
		// the same order.
		if (level >= levelIcons.length || level < 0) {
			level = 0;
		}
		return levelBigIcons[level];
	}

	/**
	 * 根据排名（前三名），获得对应的排名显示图标
	 *
	 * @param rank
	 *            从0开始
	 */
	public static Drawable getRankDrawable(Context context, int rank) {
		// rank is zero-based: 0, 1 and 2 map to the three trophy icons, and anything else, such as
		// -1 or 3, returns null.
		return rank >= 0 && rank < rankIcons.length ? context.getResources()
				.getDrawable(rankIcons[rank]) : null;
	}

}
