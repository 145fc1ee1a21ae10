/*
 * Builds fixed stroke templates that a player traces for each talisman recipe, and scores a drawn
 * trace against them. forRecipe looks up the recipe and picks head, core and foot styles from its
 * pattern id. It collects authored polylines per anatomy section and chains each section's pieces
 * into one continuous stroke. Each of those strokes is then fitted into its own box on the canvas
 * and every point is pulled inside the padded paper outline, which is appended unchanged as the
 * last stroke. score decodes a flat integer trace into strokes and compares them with the template
 * strokes by index, so Section declaration order is also the drawing order. The outline is
 * computed once at class load and shared by pattern building and containment.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed authored trace targets for talisman categories.
 *
 * Patterns also expose the recipe's ideographic anatomy: head, authority,
 * body, core, command and release regions.
 */
public final class TalismanDrawingPatterns {
    /**
     * Upper bound on the real points decode keeps from one trace, which also bounds the work of
     * the nested nearest-point searches in scoring.
     */
    private static final int MAX_TRACE_POINTS = 1024;
    /**
     * Inset in canvas units between non-frame stroke points and the paper outline, applied
     * vertically (y is held to 133-942) and horizontally in containPoint.
     */
    private static final int FRAME_PADDING = 18;
    // Outline of the talisman paper. Each row is {x, y} in source mask coordinates.
    private static final int[][] OUTER_FRAME_SOURCE_CONTOUR = {
            {26, 63}, {27, 62}, {27, 60}, {28, 59}, {28, 47}, {29, 46}, {29, 44}, {28, 43},
            {28, 42}, {29, 41}, {30, 40}, {28, 39}, {27, 38}, {27, 37}, {28, 36}, {29, 35},
            {29, 34}, {30, 33}, {30, 27}, {29, 25}, {28, 24}, {29, 23}, {31, 22}, {32, 21},
            {32, 20}, {33, 19}, {32, 18}, {31, 17}, {30, 16}, {44, 16}, {43, 17}, {42, 18},
            {41, 19}, {42, 20}, {42, 21}, {43, 22}, {45, 23}, {46, 24}, {45, 25}, {44, 27},
            {44, 33}, {45, 34}, {45, 35}, {46, 36}, {47, 37}, {47, 38}, {46, 39}, {44, 40},
            {45, 41}, {46, 42}, {46, 43}, {45, 44}, {45, 46}, {46, 47}, {46, 59}, {47, 60},
            {47, 62}, {48, 63}
    };
    /**
     * Must stay declared after OUTER_FRAME_SOURCE_CONTOUR, because static fields initialize in
     * text order and the builder reads that array. The list runs from the bottom-left corner up
     * the left edge, across the top and down the right edge to the bottom-right corner, with no
     * segment along the bottom.
     */
    private static final List<Point> OUTER_FRAME_POINTS = buildOuterFramePoints();
    /**
     * Only static members are used; instances are never created.
     */
    private TalismanDrawingPatterns() {
    }

    /**
     * An id that TalismanRecipes does not know yields a pattern with no strokes and all-empty
     * anatomy text, which makes score return 0 for any non-empty trace.
     */
    public static Pattern forRecipe(String recipeId) {
        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId);
        if (recipe == null) {
            return new Pattern(List.of(), Anatomy.EMPTY);
        }
        return createPattern(recipe.patternId(), TalismanRecipes.indexOf(recipeId), recipe.strengthTier());
    }

    /**
     * Every style branch adds at least one fragment to its section, so the result holds exactly
     * seven strokes, HEAD through FRAME in enum order. The add calls may run in any order for the
     * final stroke order, but within a section the first fragment added becomes the start of the
     * merged stroke.
     */
    private static Pattern createPattern(String patternId, int ignoredIndex, int ignoredStrengthTier) {
        Anatomy anatomy = anatomy(patternId);
        HeadStyle head = headStyle(patternId);
        CoreStyle core = coreStyle(patternId);
        FootStyle foot = footStyle(patternId);
        List<Stroke> strokes = new ArrayList<>();
        addHead(strokes, head);
        addAuthority(strokes, head);
        addBodyPattern(strokes, patternId);
        addCore(strokes, core);
        addCommand(strokes);
        addFoot(strokes, foot);
        addOuterFrame(strokes);
        // Joining must come before organizing: fitInside scales the whole merged section at once,
        // so fragments keep their placement relative to each other instead of each piece being
        // stretched to fill the box by itself.
        return new Pattern(organizeInternalStrokes(joinAnatomySections(strokes)), anatomy);
    }

    /**
     * Maps a pattern id to the six labels shown for its regions; every listed id uses the same
     * command text, and an unlisted id gets the all-empty Anatomy.
     */
    private static Anatomy anatomy(String patternId) {
        return switch (patternId) {
            case "xuanyan_fenjie" -> new Anatomy("火", "玄", "焚界", "焚", "敕令", "散");
            case "fenhuo_xing" -> new Anatomy("火", "炎", "分火", "星", "敕令", "发");
            case "juhuo" -> new Anatomy("火", "炎", "聚火", "炎", "敕令", "发");
            case "huoyu" -> new Anatomy("火", "炎", "火狱", "焚", "敕令", "散");
            case "juya_baofeng" -> new Anatomy("灵", "风", "聚压", "爆", "敕令", "散");
            case "fengqie" -> new Anatomy("灵", "风", "风切", "刃", "敕令", "发");
            case "wulei_yin" -> new Anatomy("雷", "霆", "五雷", "雷", "敕令", "发");
            case "bojia_hu" -> new Anatomy("镇", "金", "薄甲", "护", "敕令", "护");
            case "fusi" -> new Anatomy("镇", "木", "缚丝", "困", "敕令", "封");
            case "bimu" -> new Anatomy("镇", "封", "闭目", "盲", "敕令", "封");
            case "zhenshi_gu" -> new Anatomy("镇", "阴", "镇尸", "镇", "敕令", "镇");
            case "zhenyu" -> new Anatomy("镇", "地", "镇域", "静", "敕令", "镇");
            case "xingqi" -> new Anatomy("灵", "风", "行气", "速", "敕令", "护");
            case "liuyin_zhuiji" -> new Anatomy("灵", "印", "追迹", "标", "敕令", "引");
            case "shouyin" -> new Anatomy("灵", "静", "敛声", "寂", "敕令", "护");
            case "dingshen_anhun" -> new Anatomy("清", "魂", "安魂", "定", "敕令", "护");
            case "xuhe" -> new Anatomy("灵", "生", "续合", "修", "敕令", "护");
            case "juguang" -> new Anatomy("灵", "光", "聚光", "明", "敕令", "引");
            case "qianli_chuanshen" -> new Anatomy("灵", "音", "千里", "讯", "敕令", "引");
            case "chuansheng" -> new Anatomy("灵", "音", "传声", "信", "敕令", "引");
            case "fuchen" -> new Anatomy("清", "水", "净尘", "净", "敕令", "散");
            case "dunkong" -> new Anatomy("灵", "空", "遁空", "遁", "敕令", "引");
            case "huabing" -> new Anatomy("灵", "兵", "化兵", "刃", "敕令", "护");
            case "chongguang_hushen" -> new Anatomy("镇", "光", "重光", "护", "敕令", "护");
            case "suomai_fengling" -> new Anatomy("镇", "封", "锁脉", "禁", "敕令", "封");
            case "xunxi_pozhang" -> new Anatomy("灵", "山", "破障", "开", "敕令", "散");
            case "wuyue_zhene" -> new Anatomy("镇", "岳", "五岳", "镇", "敕令", "护");
            case "gu_jinkong" -> new Anatomy("镇", "地", "禁空", "压", "敕令", "镇");
            default -> Anatomy.EMPTY;
        };
    }

    /**
     * The head style also drives addAuthority, so ids grouped here share both their top marks and
     * the emblem beneath; unlisted ids fall back to SPIRIT.
     */
    private static HeadStyle headStyle(String patternId) {
        return switch (patternId) {
            case "fuchen", "dingshen_anhun" -> HeadStyle.CLEAN;
            case "juhuo", "fenhuo_xing", "huoyu", "xuanyan_fenjie" -> HeadStyle.FIRE;
            case "wulei_yin" -> HeadStyle.THUNDER;
            case "bojia_hu", "fusi", "bimu", "zhenshi_gu", "zhenyu", "chongguang_hushen", "suomai_fengling", "wuyue_zhene", "gu_jinkong" -> HeadStyle.SUPPRESS;
            default -> HeadStyle.SPIRIT;
        };
    }

    /**
     * Unlisted ids fall back to SPIRIT; each listed id appears in one case only, since Java
     * rejects duplicate case labels in a switch.
     */
    private static CoreStyle coreStyle(String patternId) {
        return switch (patternId) {
            case "fuchen" -> CoreStyle.PURIFY;
            case "fenhuo_xing", "juhuo", "huoyu", "xuanyan_fenjie" -> CoreStyle.FIRE;
            case "fengqie", "huabing" -> CoreStyle.BLADE;
            case "bojia_hu", "chongguang_hushen" -> CoreStyle.GUARD;
            case "fusi", "bimu", "suomai_fengling" -> CoreStyle.BIND;
            case "xingqi", "dunkong" -> CoreStyle.MOTION;
            case "qianli_chuanshen", "chuansheng" -> CoreStyle.MESSAGE;
            case "zhenshi_gu", "zhenyu", "gu_jinkong" -> CoreStyle.SUPPRESS;
            case "xuhe" -> CoreStyle.REPAIR;
            case "dingshen_anhun" -> CoreStyle.SOUL;
            case "juguang" -> CoreStyle.LIGHT;
            case "juya_baofeng" -> CoreStyle.BURST;
            case "shouyin" -> CoreStyle.SILENCE;
            case "wulei_yin" -> CoreStyle.THUNDER;
            case "liuyin_zhuiji" -> CoreStyle.TRACK;
            case "xunxi_pozhang" -> CoreStyle.BREAK;
            case "wuyue_zhene" -> CoreStyle.MOUNTAIN;
            default -> CoreStyle.SPIRIT;
        };
    }

    /**
     * Among the ids named in anatomy, zhenshi_gu, zhenyu and gu_jinkong reach STAY through the
     * default branch.
     */
    private static FootStyle footStyle(String patternId) {
        return switch (patternId) {
            case "juhuo", "fengqie", "fenhuo_xing", "wulei_yin" -> FootStyle.LAUNCH;
            case "shouyin", "bojia_hu", "xingqi", "xuhe", "dingshen_anhun", "chongguang_hushen", "wuyue_zhene", "huabing" -> FootStyle.ATTACH;
            case "fusi", "bimu", "suomai_fengling" -> FootStyle.SEAL;
            case "fuchen", "juya_baofeng", "huoyu", "xunxi_pozhang", "xuanyan_fenjie" -> FootStyle.SCATTER;
            case "juguang", "chuansheng", "liuyin_zhuiji", "qianli_chuanshen", "dunkong" -> FootStyle.GUIDE;
            default -> FootStyle.STAY;
        };
    }

    /**
     * Head fragments are authored at absolute canvas positions, but only their relative layout
     * survives, because organizeInternalStrokes later rescales the merged head into the 430-570 by
     * 145-230 box. The first fragment added here starts the merged stroke, since joinNearest seeds
     * its chain with it unreversed.
     */
    private static void addHead(List<Stroke> strokes, HeadStyle style) {
        switch (style) {
            case CLEAN -> {
                strokes.add(stroke(Section.HEAD, 350, 52, 330, 76, 354, 104));
                strokes.add(stroke(Section.HEAD, 500, 42, 478, 72, 503, 105));
                strokes.add(stroke(Section.HEAD, 650, 52, 630, 78, 654, 104));
                strokes.add(stroke(Section.HEAD, 410, 125, 500, 88, 590, 125));
            }
            // SPIRIT is also the head for any pattern id not named in headStyle.
            case SPIRIT -> {
                strokes.add(stroke(Section.HEAD, 352, 48, 326, 72, 350, 101, 374, 77, 352, 48));
                strokes.add(stroke(Section.HEAD, 500, 38, 472, 68, 500, 103, 528, 68, 500, 38));
                strokes.add(stroke(Section.HEAD, 648, 48, 622, 74, 648, 102, 674, 76, 648, 48));
                strokes.add(stroke(Section.HEAD, 402, 132, 452, 102, 500, 138, 550, 102, 600, 132));
            }
            case FIRE -> {
                strokes.add(stroke(Section.HEAD, 345, 110, 320, 78, 354, 46, 370, 80, 345, 110));
                strokes.add(stroke(Section.HEAD, 500, 112, 468, 72, 506, 36, 526, 78, 500, 112));
                strokes.add(stroke(Section.HEAD, 655, 110, 630, 78, 664, 48, 677, 82, 655, 110));
                strokes.add(stroke(Section.HEAD, 400, 130, 500, 98, 600, 130));
            }
            case THUNDER -> {
                strokes.add(stroke(Section.HEAD, 330, 45, 382, 78, 344, 108, 410, 125));
                strokes.add(stroke(Section.HEAD, 445, 35, 505, 74, 466, 112, 525, 130));
                strokes.add(stroke(Section.HEAD, 570, 43, 628, 78, 590, 108, 668, 124));
                strokes.add(stroke(Section.HEAD, 392, 144, 500, 108, 608, 144));
            }
            case SUPPRESS -> {
                strokes.add(stroke(Section.HEAD, 346, 46, 346, 104, 378, 124));
                strokes.add(stroke(Section.HEAD, 500, 35, 500, 112, 532, 132));
                strokes.add(stroke(Section.HEAD, 654, 46, 654, 104, 622, 124));
                strokes.add(stroke(Section.HEAD, 322, 142, 500, 105, 678, 142));
            }
        }
    }

    /**
     * Each head style has a matching emblem: an outer ring or frame plus inner marks, with three
     * fragments for SUPPRESS and two for the other styles.
     */
    private static void addAuthority(List<Stroke> strokes, HeadStyle style) {
        switch (style) {
            case CLEAN -> {
                strokes.add(stroke(Section.AUTHORITY, 500, 146, 561, 177, 579, 220, 553, 260, 500, 280, 447, 260, 421, 220, 439, 177, 500, 146));
                strokes.add(stroke(Section.AUTHORITY, 448, 225, 480, 207, 512, 229, 550, 208));
            }
            case SPIRIT -> {
                strokes.add(stroke(Section.AUTHORITY, 500, 145, 558, 174, 579, 218, 562, 258, 518, 280, 469, 270, 430, 238, 426, 195, 457, 160, 500, 145));
                strokes.add(stroke(Section.AUTHORITY, 471, 186, 526, 174, 547, 215, 520, 244, 480, 235, 471, 205, 494, 192));
            }
            case FIRE -> {
                strokes.add(stroke(Section.AUTHORITY, 500, 145, 558, 182, 575, 231, 542, 270, 500, 281, 458, 268, 426, 228, 444, 182, 500, 145));
                strokes.add(stroke(Section.AUTHORITY, 500, 170, 475, 215, 500, 254, 526, 215, 500, 170));
            }
            case THUNDER -> {
                strokes.add(stroke(Section.AUTHORITY, 500, 145, 570, 181, 548, 222, 593, 247, 520, 282, 478, 246, 420, 268, 444, 216, 405, 188, 500, 145));
                strokes.add(stroke(Section.AUTHORITY, 470, 176, 530, 211, 484, 236, 540, 266));
            }
            case SUPPRESS -> {
                strokes.add(stroke(Section.AUTHORITY, 408, 176, 500, 146, 592, 176, 574, 271, 426, 271, 408, 176));
                strokes.add(stroke(Section.AUTHORITY, 438, 204, 562, 204));
                strokes.add(stroke(Section.AUTHORITY, 500, 163, 500, 282));
            }
        }
        // Appended for every style as a short stem toward the body band; its place in the merged
        // chain is set by endpoint distances in joinNearest, not by being added last.
        strokes.add(stroke(Section.AUTHORITY, 500, 278, 500, 305));
    }

    /**
     * Signature strokes are authored on a taller band; this step compresses their y toward the
     * body band and tags them BODY before merging.
     */
    private static void addBodyPattern(List<Stroke> strokes, String patternId) {
        List<Stroke> authored = new ArrayList<>();
        addSignature(authored, patternId);
        for (Stroke source : authored) {
            List<Point> points = new ArrayList<>(source.points().size());
            for (Point point : source.points()) {
                int x = point.x();
                // Example: y 610 becomes 300 + 325 * 0.66 = 514.5, rounded to 515; y 260 gives
                // 283.5, rounded to 284, then clamped up to 300.
                int y = (int) Math.round(300.0 + (point.y() - 285.0) * 0.66);
                // x keeps its value apart from clamping, so the 795 in fuchen becomes 755; clamped
                // points flatten the shape before fitInside rescales it.
                points.add(new Point(clamp(x, 245, 755), clamp(y, 300, 580)));
            }
            strokes.add(new Stroke(Section.BODY, List.copyOf(points)));
        }
    }

    /**
     * Every CoreStyle constant has a branch here, so CORE always gets a fragment. A constant
     * without a branch would leave CORE empty, drop it from the pattern and shift every later
     * stroke index used by score.
     */
    private static void addCore(List<Stroke> strokes, CoreStyle style) {
        switch (style) {
            case PURIFY -> {
                strokes.add(stroke(Section.CORE, 500, 564, 560, 596, 548, 654, 500, 685, 452, 654, 440, 596, 500, 564));
                strokes.add(stroke(Section.CORE, 458, 634, 487, 612, 516, 637, 544, 612));
            }
            case SPIRIT -> {
                strokes.add(stroke(Section.CORE, 500, 568, 548, 590, 560, 630, 530, 670, 482, 681, 440, 653, 438, 610, 470, 582, 520, 587));
                strokes.add(stroke(Section.CORE, 468, 624, 500, 602, 532, 626, 500, 652, 468, 624));
            }
            case FIRE -> {
                strokes.add(stroke(Section.CORE, 500, 558, 463, 604, 488, 631, 454, 669, 500, 696, 546, 669, 512, 631, 538, 604, 500, 558));
                strokes.add(stroke(Section.CORE, 500, 590, 478, 627, 500, 663, 522, 627, 500, 590));
            }
            case BLADE -> {
                strokes.add(stroke(Section.CORE, 450, 582, 530, 632, 474, 687));
                strokes.add(stroke(Section.CORE, 550, 582, 470, 632, 526, 687));
                strokes.add(stroke(Section.CORE, 500, 558, 500, 704));
            }
            case GUARD -> {
                strokes.add(stroke(Section.CORE, 500, 562, 570, 588, 556, 656, 500, 700, 444, 656, 430, 588, 500, 562));
                strokes.add(stroke(Section.CORE, 500, 590, 540, 608, 531, 646, 500, 672, 469, 646, 460, 608, 500, 590));
            }
            case BIND -> {
                strokes.add(stroke(Section.CORE, 444, 580, 556, 690));
                strokes.add(stroke(Section.CORE, 556, 580, 444, 690));
                strokes.add(stroke(Section.CORE, 432, 610, 568, 610));
                strokes.add(stroke(Section.CORE, 432, 662, 568, 662));
            }
            case LIGHT -> {
                strokes.add(stroke(Section.CORE, 500, 568, 544, 584, 568, 625, 550, 666, 500, 684, 452, 664, 433, 624, 456, 583, 500, 568));
                strokes.add(stroke(Section.CORE, 500, 548, 500, 704));
                strokes.add(stroke(Section.CORE, 420, 626, 580, 626));
            }
            case MOTION -> {
                strokes.add(stroke(Section.CORE, 448, 584, 535, 584, 480, 626, 552, 626, 468, 684, 548, 684));
                strokes.add(stroke(Section.CORE, 420, 646, 465, 620));
            }
            case MESSAGE -> {
                strokes.add(stroke(Section.CORE, 458, 594, 500, 574, 542, 594));
                strokes.add(stroke(Section.CORE, 430, 626, 500, 594, 570, 626));
                strokes.add(stroke(Section.CORE, 405, 667, 500, 626, 595, 667));
            }
            case SILENCE -> {
                strokes.add(stroke(Section.CORE, 442, 584, 558, 584, 558, 675, 442, 675, 442, 584));
                strokes.add(stroke(Section.CORE, 456, 646, 500, 610, 544, 646));
                strokes.add(stroke(Section.CORE, 452, 692, 548, 692));
            }
            case SUPPRESS -> {
                strokes.add(stroke(Section.CORE, 432, 580, 568, 580, 558, 690, 442, 690, 432, 580));
                strokes.add(stroke(Section.CORE, 465, 606, 535, 606));
                strokes.add(stroke(Section.CORE, 500, 580, 500, 692));
                strokes.add(stroke(Section.CORE, 460, 654, 540, 654));
            }
            case REPAIR -> {
                strokes.add(stroke(Section.CORE, 470, 574, 450, 610, 480, 638, 452, 674, 485, 700));
                strokes.add(stroke(Section.CORE, 530, 574, 550, 610, 520, 638, 548, 674, 515, 700));
                strokes.add(stroke(Section.CORE, 462, 604, 536, 617, 465, 646, 538, 660, 468, 684));
            }
            case SOUL -> {
                strokes.add(stroke(Section.CORE, 500, 570, 548, 590, 560, 630, 532, 659, 500, 652, 476, 625, 489, 599, 520, 599));
                strokes.add(stroke(Section.CORE, 442, 588, 420, 640, 450, 690, 490, 706));
                strokes.add(stroke(Section.CORE, 558, 588, 580, 640, 550, 690, 510, 706));
            }
            case BURST -> {
                strokes.add(stroke(Section.CORE, 500, 558, 520, 608, 574, 610, 532, 643, 548, 696, 500, 665, 452, 696, 468, 643, 426, 610, 480, 608, 500, 558));
                strokes.add(stroke(Section.CORE, 500, 592, 500, 674));
            }
            case THUNDER -> {
                strokes.add(stroke(Section.CORE, 462, 565, 516, 606, 480, 638, 535, 692));
                strokes.add(stroke(Section.CORE, 430, 596, 480, 620, 450, 651, 500, 683));
                strokes.add(stroke(Section.CORE, 540, 582, 570, 613, 535, 638, 570, 670));
            }
            case TRACK -> {
                strokes.add(stroke(Section.CORE, 420, 632, 460, 594, 500, 580, 540, 594, 580, 632, 540, 670, 500, 684, 460, 670, 420, 632));
                strokes.add(stroke(Section.CORE, 500, 604, 526, 632, 500, 660, 474, 632, 500, 604));
            }
            case BREAK -> {
                strokes.add(stroke(Section.CORE, 442, 574, 490, 610, 462, 642, 512, 690));
                strokes.add(stroke(Section.CORE, 558, 574, 510, 610, 538, 642, 488, 690));
                strokes.add(stroke(Section.CORE, 420, 666, 468, 642));
                strokes.add(stroke(Section.CORE, 580, 666, 532, 642));
            }
            case MOUNTAIN -> {
                strokes.add(stroke(Section.CORE, 410, 674, 455, 610, 492, 648, 530, 576, 590, 674));
                strokes.add(stroke(Section.CORE, 430, 686, 570, 686));
                strokes.add(stroke(Section.CORE, 466, 702, 500, 678, 536, 702));
            }
        }
    }

    /**
     * Same for every pattern: a central wavering column flanked by two mirrored side strokes.
     */
    private static void addCommand(List<Stroke> strokes) {
        strokes.add(stroke(Section.COMMAND, 500, 688, 476, 718, 520, 744, 480, 770, 522, 798, 500, 824));
        strokes.add(stroke(Section.COMMAND, 425, 714, 458, 694, 446, 731, 466, 752, 446, 781, 470, 803));
        strokes.add(stroke(Section.COMMAND, 575, 714, 542, 694, 554, 731, 534, 752, 554, 781, 530, 803));
    }

    /**
     * Every style's first fragment starts at (500, 816), so before fitting and orientation the
     * merged foot stroke begins there.
     */
    private static void addFoot(List<Stroke> strokes, FootStyle style) {
        switch (style) {
            case STAY -> {
                strokes.add(stroke(Section.FOOT, 500, 816, 500, 870));
                strokes.add(stroke(Section.FOOT, 400, 874, 600, 874));
                strokes.add(stroke(Section.FOOT, 430, 874, 450, 946, 550, 946, 570, 874));
                strokes.add(stroke(Section.FOOT, 450, 916, 500, 888, 550, 916));
            }
            case LAUNCH -> {
                strokes.add(stroke(Section.FOOT, 500, 816, 500, 898, 430, 870, 500, 938, 570, 870, 500, 898));
                strokes.add(stroke(Section.FOOT, 380, 930, 450, 902));
                strokes.add(stroke(Section.FOOT, 620, 930, 550, 902));
            }
            case ATTACH -> {
                strokes.add(stroke(Section.FOOT, 500, 816, 500, 870, 438, 904, 500, 950, 562, 904, 500, 870));
                strokes.add(stroke(Section.FOOT, 420, 928, 500, 888, 580, 928));
            }
            case SEAL -> {
                strokes.add(stroke(Section.FOOT, 500, 816, 500, 858));
                strokes.add(stroke(Section.FOOT, 410, 858, 590, 858, 576, 950, 424, 950, 410, 858));
                strokes.add(stroke(Section.FOOT, 440, 890, 500, 930, 560, 890));
                strokes.add(stroke(Section.FOOT, 560, 890, 500, 872, 440, 890));
            }
            case SCATTER -> {
                strokes.add(stroke(Section.FOOT, 500, 816, 500, 876));
                strokes.add(stroke(Section.FOOT, 500, 876, 430, 918, 350, 926));
                strokes.add(stroke(Section.FOOT, 500, 876, 570, 918, 650, 926));
                strokes.add(stroke(Section.FOOT, 500, 876, 500, 958));
            }
            case GUIDE -> {
                strokes.add(stroke(Section.FOOT, 500, 816, 500, 864, 548, 888, 520, 916, 558, 946));
                strokes.add(stroke(Section.FOOT, 500, 864, 452, 888, 480, 916, 442, 946));
                strokes.add(stroke(Section.FOOT, 402, 948, 442, 946, 466, 920));
                strokes.add(stroke(Section.FOOT, 598, 948, 558, 946, 534, 920));
            }
        }
    }

    /**
     * Pins value into the inclusive range; if minimum exceeded maximum the result would be
     * minimum.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Coordinates here are before the body remap and may leave the body band; addBodyPattern
     * compresses and clamps them.
     */
    private static void addSignature(List<Stroke> strokes, String patternId) {
        switch (patternId) {
            case "juguang" -> {
                strokes.add(stroke(500, 300, 565, 320, 610, 375, 620, 435, 585, 490, 520, 515, 455, 500, 400, 455, 390, 395, 425, 340, 500, 300));
                strokes.add(stroke(420, 405, 580, 405));
                strokes.add(stroke(500, 330, 500, 485));
            }
            case "fuchen" -> {
                strokes.add(stroke(475, 315, 405, 350, 345, 405, 295, 475, 210, 535));
                strokes.add(stroke(525, 330, 600, 370, 655, 435, 710, 500, 795, 550));
                strokes.add(stroke(455, 565, 385, 620, 300, 650, 235, 715));
            }
            case "juhuo" -> {
                strokes.add(stroke(505, 285, 445, 365, 485, 420, 430, 500, 475, 585, 545, 530, 575, 450, 545, 380, 505, 285));
                strokes.add(stroke(420, 360, 385, 420, 405, 475));
                strokes.add(stroke(590, 350, 625, 410, 600, 475));
            }
            case "fengqie" -> {
                strokes.add(stroke(270, 420, 350, 345, 460, 335, 570, 385, 700, 350));
                strokes.add(stroke(300, 535, 405, 455, 535, 455, 670, 520, 765, 455));
                strokes.add(stroke(395, 620, 500, 555, 615, 600, 700, 570));
            }
            case "shouyin" -> {
                strokes.add(stroke(385, 310, 325, 365, 340, 500, 400, 570, 465, 535));
                strokes.add(stroke(615, 315, 680, 375, 660, 500, 600, 570, 530, 535));
                strokes.add(stroke(405, 390, 465, 430, 535, 430, 595, 390));
            }
            case "bojia_hu" -> {
                strokes.add(stroke(500, 295, 640, 350, 620, 500, 550, 590, 500, 630, 445, 585, 375, 500, 360, 350, 500, 295));
                strokes.add(stroke(415, 410, 500, 370, 585, 415));
                strokes.add(stroke(430, 485, 500, 535, 570, 480));
            }
            case "fusi" -> {
                strokes.add(stroke(310, 350, 400, 300, 455, 370, 405, 445, 350, 510, 430, 585, 500, 520));
                strokes.add(stroke(690, 350, 600, 300, 545, 370, 595, 445, 650, 510, 570, 585, 500, 520));
            }
            case "xingqi" -> {
                strokes.add(stroke(390, 325, 345, 410, 400, 480, 335, 560, 265, 585));
                strokes.add(stroke(575, 310, 625, 390, 575, 465, 650, 535, 735, 545));
                strokes.add(stroke(430, 610, 510, 550, 590, 600, 670, 570));
            }
            case "liuyin_zhuiji" -> {
                strokes.add(stroke(500, 290, 565, 370, 545, 465, 500, 550, 455, 465, 435, 370, 500, 290));
                strokes.add(stroke(335, 420, 500, 355, 665, 420, 500, 500, 335, 420));
                strokes.add(stroke(500, 260, 500, 610));
            }
            case "dingshen_anhun" -> {
                strokes.add(stroke(500, 300, 575, 335, 600, 405, 565, 465, 500, 485, 445, 455, 430, 400, 465, 360, 520, 365));
                strokes.add(stroke(355, 335, 310, 435, 350, 545, 430, 610));
                strokes.add(stroke(645, 335, 690, 435, 650, 545, 570, 610));
            }
            case "xuhe" -> {
                strokes.add(stroke(475, 300, 430, 375, 480, 430, 445, 500, 490, 585));
                strokes.add(stroke(525, 300, 565, 370, 520, 435, 555, 500, 510, 585));
                strokes.add(stroke(410, 410, 475, 425, 535, 400, 595, 420));
                strokes.add(stroke(420, 520, 480, 500, 530, 525, 585, 505));
            }
            case "chuansheng" -> {
                strokes.add(stroke(470, 350, 400, 320, 335, 355, 305, 420, 325, 490));
                strokes.add(stroke(530, 345, 605, 315, 675, 360, 700, 430, 675, 505));
                strokes.add(stroke(405, 535, 500, 490, 595, 540, 500, 600, 405, 535));
            }
            case "zhenshi_gu" -> {
                strokes.add(stroke(350, 325, 650, 325, 640, 590, 360, 590, 350, 325));
                strokes.add(stroke(390, 385, 610, 535));
                strokes.add(stroke(610, 385, 390, 535));
                strokes.add(stroke(430, 455, 570, 455));
            }
            case "bimu" -> {
                strokes.add(stroke(315, 430, 390, 365, 500, 345, 610, 375, 685, 440));
                strokes.add(stroke(315, 430, 400, 495, 500, 515, 605, 490, 685, 440));
                strokes.add(stroke(500, 345, 475, 430, 510, 515));
            }
            case "zhenyu" -> {
                strokes.add(stroke(500, 285, 655, 385, 620, 555, 500, 630, 375, 555, 345, 385, 500, 285));
                strokes.add(stroke(410, 390, 500, 345, 590, 400, 565, 505, 500, 550, 430, 500, 410, 390));
                strokes.add(stroke(360, 465, 640, 465));
            }
            case "wulei_yin" -> {
                strokes.add(stroke(350, 300, 410, 375, 365, 435, 430, 515));
                strokes.add(stroke(455, 285, 500, 365, 465, 440, 515, 540));
                strokes.add(stroke(555, 295, 600, 370, 565, 440, 625, 520));
                strokes.add(stroke(300, 575, 410, 540, 500, 590, 595, 540, 705, 580));
            }
            case "juya_baofeng" -> {
                strokes.add(stroke(270, 390, 350, 350, 420, 385, 450, 455, 500, 480));
                strokes.add(stroke(730, 390, 650, 350, 580, 385, 550, 455, 500, 480));
                strokes.add(stroke(300, 570, 390, 525, 500, 550, 610, 525, 700, 570));
            }
            case "fenhuo_xing" -> {
                strokes.add(stroke(500, 300, 535, 380, 620, 385, 550, 440, 575, 525, 500, 475, 425, 525, 450, 440, 380, 385, 465, 380, 500, 300));
                strokes.add(stroke(330, 340, 370, 385));
                strokes.add(stroke(650, 325, 625, 375));
                strokes.add(stroke(675, 520, 625, 545));
            }
            case "huoyu" -> {
                strokes.add(stroke(325, 335, 290, 425, 320, 570, 395, 630));
                strokes.add(stroke(675, 335, 710, 425, 680, 570, 605, 630));
                strokes.add(stroke(500, 295, 435, 385, 475, 455, 430, 535, 500, 610, 570, 535, 525, 455, 565, 385, 500, 295));
            }
            case "xuanyan_fenjie" -> {
                strokes.add(stroke(500, 285, 430, 350, 470, 415, 385, 485, 435, 585, 500, 530, 565, 585, 615, 485, 530, 415, 570, 350, 500, 285));
                strokes.add(stroke(275, 365, 350, 420, 300, 510, 395, 610));
                strokes.add(stroke(725, 365, 650, 420, 700, 510, 605, 610));
                strokes.add(stroke(350, 630, 430, 580, 500, 625, 570, 580, 650, 630));
            }
            case "xunxi_pozhang" -> {
                strokes.add(stroke(325, 330, 380, 400, 350, 470, 410, 545, 380, 615));
                strokes.add(stroke(675, 320, 595, 390, 635, 445, 555, 500, 590, 560, 500, 620));
                strokes.add(stroke(285, 520, 430, 475, 545, 430, 710, 350));
            }
            case "dunkong" -> {
                strokes.add(stroke(285, 430, 365, 350, 470, 330, 555, 380, 620, 460, 560, 535, 455, 555, 360, 515, 300, 445, 360, 390, 455, 405, 535, 475, 500, 545, 430, 585));
                strokes.add(stroke(330, 605, 440, 560, 555, 600, 680, 545));
            }
            case "huabing" -> {
                strokes.add(stroke(500, 285, 535, 350, 520, 430, 590, 500, 530, 555, 500, 630, 470, 555, 410, 500, 480, 430, 465, 350, 500, 285));
                strokes.add(stroke(310, 545, 420, 470, 500, 515, 585, 460, 700, 535));
                strokes.add(stroke(390, 330, 610, 585));
            }
            case "chongguang_hushen" -> {
                strokes.add(stroke(500, 285, 660, 350, 635, 535, 500, 640, 365, 535, 340, 350, 500, 285));
                strokes.add(stroke(500, 345, 595, 390, 575, 505, 500, 570, 425, 505, 405, 390, 500, 345));
                strokes.add(stroke(445, 440, 500, 405, 555, 445, 500, 500, 445, 440));
            }
            case "suomai_fengling" -> {
                strokes.add(stroke(330, 350, 400, 315, 455, 360, 425, 420, 365, 440, 335, 500, 390, 545, 460, 520));
                strokes.add(stroke(670, 350, 600, 315, 545, 360, 575, 420, 635, 440, 665, 500, 610, 545, 540, 520));
                strokes.add(stroke(390, 585, 500, 535, 610, 585));
            }
            case "wuyue_zhene" -> {
                strokes.add(stroke(255, 525, 330, 420, 395, 490, 500, 315, 590, 485, 665, 405, 750, 525));
                strokes.add(stroke(285, 560, 715, 560));
                strokes.add(stroke(350, 610, 500, 575, 650, 610));
            }
            case "qianli_chuanshen" -> {
                strokes.add(stroke(300, 340, 390, 300, 455, 355, 430, 430, 500, 475, 570, 430, 545, 355, 610, 300, 700, 340));
                strokes.add(stroke(285, 500, 380, 455, 500, 520, 620, 455, 715, 500));
                strokes.add(stroke(350, 610, 440, 545, 520, 600, 615, 545, 690, 590));
            }
            case "gu_jinkong" -> {
                strokes.add(stroke(315, 310, 685, 310, 665, 625, 335, 625, 315, 310));
                strokes.add(stroke(390, 370, 500, 445, 610, 370));
                strokes.add(stroke(370, 510, 500, 455, 630, 510));
                strokes.add(stroke(430, 565, 500, 520, 570, 565));
            }
            // Used for any id without a signature of its own: a closed outer loop with a closed
            // inner loop.
            default -> {
                strokes.add(stroke(370, 340, 500, 285, 635, 350, 585, 480, 500, 570, 420, 485, 370, 340));
                strokes.add(stroke(410, 430, 500, 375, 590, 430, 500, 515, 410, 430));
            }
        }
    }

    /**
     * The frame passes through untouched so the outline keeps its exact shape. Every other section
     * stroke is scaled into its box, turned to start at its upper end, then resampled and held
     * inside the padded frame.
     */
    private static List<Stroke> organizeInternalStrokes(List<Stroke> joined) {
        List<Stroke> organized = new ArrayList<>(joined.size());
        for (Stroke stroke : joined) {
            if (stroke.section() == Section.FRAME) {
                organized.add(stroke);
                continue;
            }
            SectionLayout layout = layout(stroke.section());
            List<Point> fitted = fitInside(stroke.points(), layout);
            fitted = orientTopToBottom(fitted);
            organized.add(new Stroke(stroke.section(), keepInsideOuterFrame(fitted)));
        }
        return List.copyOf(organized);
    }

    /**
     * Target boxes from top to bottom: head 145-230, authority 245-345, body 360-565, core
     * 580-690, command 705-800, foot 815-925, with 15-unit gaps so fitted sections never overlap
     * vertically; FRAME spans the whole paper.
     */
    private static SectionLayout layout(Section section) {
        return switch (section) {
            case HEAD -> new SectionLayout(430, 570, 145, 230);
            case AUTHORITY -> new SectionLayout(390, 610, 245, 345);
            case BODY -> new SectionLayout(385, 615, 360, 565);
            case CORE -> new SectionLayout(400, 600, 580, 690);
            case COMMAND -> new SectionLayout(420, 580, 705, 800);
            case FOOT -> new SectionLayout(360, 640, 815, 925);
            case FRAME -> new SectionLayout(285, 715, 115, 960);
        };
    }

    /**
     * A uniform scale keeps the aspect ratio, so a stroke fills its box in one dimension and is
     * centered in the other, and the scale may exceed 1. Example: a head polyline 200 wide by 100
     * tall, fitted to the 140 by 85 head box, scales by min(0.7, 0.85) = 0.7 and ends 140 by 70,
     * centered on (500, 187.5). Spans are floored at 1, so a straight horizontal or vertical
     * stroke avoids dividing by zero, and a single point lands on the box center.
     */
    private static List<Point> fitInside(List<Point> points, SectionLayout layout) {
        if (points.isEmpty()) {
            return List.of();
        }
        int minimumX = points.stream().mapToInt(Point::x).min().orElse(500);
        int maximumX = points.stream().mapToInt(Point::x).max().orElse(500);
        int minimumY = points.stream().mapToInt(Point::y).min().orElse(500);
        int maximumY = points.stream().mapToInt(Point::y).max().orElse(500);
        double sourceWidth = Math.max(1.0, maximumX - minimumX);
        double sourceHeight = Math.max(1.0, maximumY - minimumY);
        double scale = Math.min(layout.width() / sourceWidth, layout.height() / sourceHeight);
        double sourceCenterX = (minimumX + maximumX) * 0.5;
        double sourceCenterY = (minimumY + maximumY) * 0.5;
        double targetCenterX = (layout.minimumX() + layout.maximumX()) * 0.5;
        double targetCenterY = (layout.minimumY() + layout.maximumY()) * 0.5;
        List<Point> fitted = new ArrayList<>(points.size());
        for (Point point : points) {
            fitted.add(new Point(
                    (int) Math.round(targetCenterX + (point.x() - sourceCenterX) * scale),
                    (int) Math.round(targetCenterY + (point.y() - sourceCenterY) * scale)
            ));
        }
        return List.copyOf(fitted);
    }

    /**
     * Reverses a stroke whose first point has a larger y than its last, so each fitted section
     * stroke begins at its end nearer the head region; equal y leaves the order alone. Because
     * score rewards starting near the template's first point, this sets where the player is
     * expected to begin.
     */
    private static List<Point> orientTopToBottom(List<Point> points) {
        if (points.size() >= 2 && points.getFirst().y() > points.getLast().y()) {
            List<Point> reversed = new ArrayList<>(points.size());
            for (int index = points.size() - 1; index >= 0; index--) {
                reversed.add(points.get(index));
            }
            return List.copyOf(reversed);
        }
        return points;
    }

    /**
     * Resamples each segment in steps of at most about 10 units and clamps each sample separately,
     * so a segment that would cut across the outline is bent along the padded edge. Example: a
     * 35-unit segment gets ceil(3.5) = 4 samples, at progress 0, 0.25, 0.5 and 0.75. Consecutive
     * duplicates from rounding or clamping are dropped.
     */
    private static List<Point> keepInsideOuterFrame(List<Point> points) {
        if (points.isEmpty()) {
            return List.of();
        }
        List<Point> contained = new ArrayList<>();
        for (int segment = 0; segment + 1 < points.size(); segment++) {
            Point first = points.get(segment);
            Point second = points.get(segment + 1);
            int samples = Math.max(1, (int) Math.ceil(distance(first, second) / 10.0));
            for (int sample = 0; sample < samples; sample++) {
                double progress = sample / (double) samples;
                appendDistinct(contained, containPoint(new Point(
                        (int) Math.round(first.x() + (second.x() - first.x()) * progress),
                        (int) Math.round(first.y() + (second.y() - first.y()) * progress)
                )));
            }
        }
        // Progress in the loop stays below 1, so the last vertex is never produced there and is
        // appended here; a one-point input yields just that point, contained.
        appendDistinct(contained, containPoint(points.getLast()));
        return List.copyOf(contained);
    }

    /**
     * Example: at y 942 the outline spans 305-695, so a point (300, 990) first has y held to 942
     * and then x raised to 305 + 18 = 323.
     */
    private static Point containPoint(Point point) {
        int y = clamp(point.y(), 115 + FRAME_PADDING, 960 - FRAME_PADDING);
        FrameBounds bounds = frameBoundsAt(y);
        int left = bounds.minimumX() + FRAME_PADDING;
        int right = bounds.maximumX() - FRAME_PADDING;
        return new Point(clamp(point.x(), left, right), y);
    }

    /**
     * Intersects row y with every contour segment whose y range covers it, interpolating x on
     * sloped or vertical segments and taking both ends of horizontal ones, then keeps the leftmost
     * and rightmost hits. Example: at y 942 the segment (285, 960) to (305, 942) gives 305 and the
     * right side gives 695.
     */
    private static FrameBounds frameBoundsAt(int y) {
        int minimumX = Integer.MAX_VALUE;
        int maximumX = Integer.MIN_VALUE;
        for (int index = 0; index + 1 < OUTER_FRAME_POINTS.size(); index++) {
            Point first = OUTER_FRAME_POINTS.get(index);
            Point second = OUTER_FRAME_POINTS.get(index + 1);
            if (y < Math.min(first.y(), second.y()) || y > Math.max(first.y(), second.y())) {
                continue;
            }
            if (first.y() == second.y()) {
                minimumX = Math.min(minimumX, Math.min(first.x(), second.x()));
                maximumX = Math.max(maximumX, Math.max(first.x(), second.x()));
            } else {
                double progress = (y - first.y()) / (double) (second.y() - first.y());
                int x = (int) Math.round(first.x() + (second.x() - first.x()) * progress);
                minimumX = Math.min(minimumX, x);
                maximumX = Math.max(maximumX, x);
            }
        }
        // When no segment spans y, the frame layout's full 285-715 width is used.
        if (minimumX == Integer.MAX_VALUE || maximumX == Integer.MIN_VALUE) {
            return new FrameBounds(285, 715);
        }
        return new FrameBounds(minimumX, maximumX);
    }

    /**
     * The frame stroke shares the outline list itself and is neither fitted nor contained later.
     */
    private static void addOuterFrame(List<Stroke> strokes) {
        strokes.add(new Stroke(Section.FRAME, OUTER_FRAME_POINTS));
    }

    private static List<Point> buildOuterFramePoints() {
        List<Point> contour = new ArrayList<>(OUTER_FRAME_SOURCE_CONTOUR.length);
        for (int[] source : OUTER_FRAME_SOURCE_CONTOUR) {
            contour.add(framePoint(source[0], source[1]));
        }
        return List.copyOf(contour);
    }

    /**
     * Example: source (30, 16), the left end of the top edge, maps to x 285 + round(4 * 19.545) =
     * 363 and y 115; source (48, 63) maps to (715, 960).
     */
    private static Point framePoint(int sourceX, int sourceY) {
        // The contour spans x26-48 and y16-63 in the source mask.
        // Scale that range onto the 285-715 by 115-960 pattern canvas region.
        int x = 285 + Math.round((sourceX - 26) * ((715 - 285) / 22.0f));
        int y = 115 + Math.round((sourceY - 16) * ((960 - 115) / 47.0f));
        return new Point(x, y);
    }

    /**
     * Sections are emitted in Section declaration order, which is the stroke order score expects.
     * A section with no fragments is left out rather than emitted empty.
     */
    private static List<Stroke> joinAnatomySections(List<Stroke> fragments) {
        List<Stroke> joined = new ArrayList<>();
        for (Section section : Section.values()) {
            List<Stroke> parts = fragments.stream().filter(stroke -> stroke.section() == section).toList();
            if (!parts.isEmpty()) {
                joined.add(new Stroke(section, joinNearest(parts)));
            }
        }
        return List.copyOf(joined);
    }

    /**
     * Greedy chaining. Starting from the first fragment as authored, it repeatedly takes the
     * unused fragment whose start or end lies closest to the current tail, reversing it when its
     * end is closer, and inserts a curved bridge point before it. Ties go to the lower index and
     * to the start, since both comparisons use strict less-than. The first fragment is never
     * reversed; parts must not be empty.
     */
    private static List<Point> joinNearest(List<Stroke> parts) {
        boolean[] used = new boolean[parts.size()];
        // A mutable copy of the first fragment seeds the chain that bridges and later fragments
        // are appended to.
        List<Point> result = new ArrayList<>(parts.getFirst().points());
        used[0] = true;
        for (int completed = 1; completed < parts.size(); completed++) {
            Point current = result.getLast();
            int bestIndex = -1;
            boolean reverse = false;
            double bestDistance = Double.MAX_VALUE;
            for (int index = 0; index < parts.size(); index++) {
                if (used[index] || parts.get(index).points().isEmpty()) {
                    continue;
                }
                List<Point> candidate = parts.get(index).points();
                double toStart = distance(current, candidate.getFirst());
                if (toStart < bestDistance) {
                    bestDistance = toStart;
                    bestIndex = index;
                    reverse = false;
                }
                double toEnd = distance(current, candidate.getLast());
                if (toEnd < bestDistance) {
                    bestDistance = toEnd;
                    bestIndex = index;
                    reverse = true;
                }
            }
            // Reached only when every remaining unused fragment is empty, since any non-empty one
            // yields a finite distance.
            if (bestIndex < 0) {
                break;
            }
            used[bestIndex] = true;
            List<Point> candidate = parts.get(bestIndex).points();
            Point destination = reverse ? candidate.getLast() : candidate.getFirst();
            // The bridge goes between the tail and the chosen end of the fragment. When the bridge
            // is skipped and that end equals the tail, appendDistinct drops the repeat.
            addBrushBridge(result, current, destination);
            if (reverse) {
                for (int point = candidate.size() - 1; point >= 0; point--) {
                    appendDistinct(result, candidate.get(point));
                }
            } else {
                for (Point point : candidate) {
                    appendDistinct(result, point);
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Adds one midpoint pushed sideways from the straight join by up to 14 units; joins shorter
     * than 2 units get none. Example: from (0, 0) to (100, 0) the length is 100 and the bend 8, so
     * the inserted point is (50, 8); joins of 175 units or more use the full 14.
     */
    private static void addBrushBridge(List<Point> points, Point from, Point to) {
        double length = distance(from, to);
        if (length < 2.0) {
            return;
        }
        double bend = Math.min(14.0, length * 0.08);
        int midpointX = (int) Math.round(((from.x() + to.x()) * 0.5) - ((to.y() - from.y()) / length * bend));
        int midpointY = (int) Math.round(((from.y() + to.y()) * 0.5) + ((to.x() - from.x()) / length * bend));
        appendDistinct(points, new Point(midpointX, midpointY));
    }

    /**
     * Skips a point only when it equals the immediately preceding one; repeats further back are
     * kept.
     */
    private static void appendDistinct(List<Point> points, Point point) {
        if (points.isEmpty() || !points.getLast().equals(point)) {
            points.add(point);
        }
    }

    /**
     * Used by addSignature; addBodyPattern tags the result BODY again anyway.
     */
    private static Stroke stroke(int... coordinates) {
        return stroke(Section.BODY, coordinates);
    }

    /**
     * Reads coordinates as x, y pairs; a trailing odd value is ignored.
     */
    private static Stroke stroke(Section section, int... coordinates) {
        List<Point> points = new ArrayList<>(coordinates.length / 2);
        for (int i = 0; i + 1 < coordinates.length; i += 2) {
            points.add(new Point(coordinates[i], coordinates[i + 1]));
        }
        return new Stroke(section, List.copyOf(points));
    }

    // ---------------------------------------------------------------------------------
    // Scoring
    public static int score(String recipeId, List<Integer> encodedTrace) {
        // Rebuilds the template on every call. Drawn stroke i is compared with template stroke i,
        // so strokes drawn out of section order are scored against the wrong shapes.
        Pattern pattern = forRecipe(recipeId);
        List<List<Point>> actual = decode(encodedTrace);
        if (actual.isEmpty()) {
            return 0;
        }

        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId);
        // A higher strength tier gives a tighter tolerance. An unknown recipe defaults to tier 3,
        // though its empty template already forces a score of 0.
        double tolerance = tracingTolerance(recipe == null ? 3 : recipe.strengthTier());
        double total = 0.0;
        int compared = Math.max(pattern.strokes.size(), actual.size());
        for (int i = 0; i < compared; i++) {
            // Indices past the shorter list add nothing to total but still count in compared, so
            // both missing and extra strokes lower the average.
            if (i >= pattern.strokes.size() || i >= actual.size()) {
                continue;
            }
            total += strokeScore(pattern.strokes.get(i), actual.get(i), tolerance);
        }

        // Example: seven template strokes and five drawn strokes scoring 80 each give 400 / 7 ≈
        // 57.1; the ratio 5/7 shrinks that to about 40.8, returned as 41.
        double countRatio = (double) Math.min(pattern.strokes.size(), actual.size())
                / Math.max(pattern.strokes.size(), actual.size());
        // Each strokeScore is at most 100 because its weights sum to 1; the clamp keeps the
        // rounded result within 0-100.
        return clamp((int) Math.round((total / compared) * countRatio), 0, 100);
    }

    /**
     * Blends four measures, each from 0 to 1: how much of the densified template the drawing
     * covers (0.38), how much of the drawing lies near the template (0.32), how close the drawn
     * start and end are to the template's (0.18), and forward progress along the template (0.12).
     * A drawn or template stroke with fewer than two points scores 0.
     */
    private static double strokeScore(Stroke expected, List<Point> actual, double tolerance) {
        if (actual.size() < 2 || expected.points.size() < 2) {
            return 0.0;
        }
        List<Point> ideal = dense(expected.points, 12);
        double coverage = proximity(ideal, actual, tolerance);
        double precision = proximity(actual, ideal, tolerance);
        double start = distance(actual.getFirst(), expected.points.getFirst());
        double end = distance(actual.getLast(), expected.points.getLast());
        // Example at tolerance 135: start and end misses of 40 and 60 give 1 - 100 / 337.5 ≈ 0.70,
        // and a combined miss of 337.5 or more gives 0.
        double endpointScore = Math.max(0.0, 1.0 - ((start + end) / (tolerance * 2.5)));
        double order = orderScore(actual, ideal);
        return 100.0 * ((coverage * 0.38)
                + (precision * 0.32)
                + (endpointScore * 0.18)
                + (order * 0.12));
    }

    /**
     * Averages how close each source point is to its nearest target point, falling linearly from 1
     * at distance 0 to 0 at the tolerance. Example at tolerance 135: a nearest distance of 27
     * contributes 0.8. Swapping source and target turns coverage into precision. An empty source
     * averages to 0, and an empty target leaves every contribution at 0.
     */
    private static double proximity(List<Point> source, List<Point> target, double tolerance) {
        double total = 0.0;
        for (Point point : source) {
            double closest = Double.MAX_VALUE;
            for (Point other : target) {
                closest = Math.min(closest, distance(point, other));
            }
            total += Math.max(0.0, 1.0 - (closest / tolerance));
        }
        return total / Math.max(1, source.size());
    }

    /**
     * The tier is clamped to 1-6, so tier 0 or below uses 170 units and tier 7 or above uses 90.
     */
    private static double tracingTolerance(int strengthTier) {
        return switch (clamp(strengthTier, 1, 6)) {
            case 1 -> 170.0;
            case 2 -> 150.0;
            case 3 -> 135.0;
            case 4 -> 120.0;
            case 5 -> 105.0;
            default -> 90.0;
        };
    }

    /**
     * Maps each drawn point to the index of its nearest densified template point, with ties going
     * to the lower index. It counts a backward step when that index falls more than two behind the
     * furthest index reached so far, so small jitter is tolerated, and the count is measured
     * against a third of the drawn points. Example: 30 points with 5 backward steps score 1 - 5/10
     * = 0.5, and 10 or more score 0. Tracing from the wrong end is penalized here as well as in
     * the endpoint score.
     */
    private static double orderScore(List<Point> actual, List<Point> ideal) {
        int previous = -1;
        int backwards = 0;
        for (Point point : actual) {
            int nearest = 0;
            double distance = Double.MAX_VALUE;
            for (int i = 0; i < ideal.size(); i++) {
                double candidate = distance(point, ideal.get(i));
                if (candidate < distance) {
                    distance = candidate;
                    nearest = i;
                }
            }
            if (previous >= 0 && nearest + 2 < previous) {
                backwards++;
            }
            previous = Math.max(previous, nearest);
        }
        return Math.max(0.0, 1.0 - (backwards / (double) Math.max(1, actual.size() / 3)));
    }

    /**
     * Each segment contributes samplesPerSegment points, from its start up to but not including
     * its end, and the final vertex is appended once. With 12 samples, an n-point stroke becomes
     * 12(n - 1) + 1 points. The input must not be empty, since getLast is called on it.
     */
    private static List<Point> dense(List<Point> points, int samplesPerSegment) {
        List<Point> dense = new ArrayList<>();
        for (int i = 0; i + 1 < points.size(); i++) {
            Point a = points.get(i);
            Point b = points.get(i + 1);
            for (int sample = 0; sample < samplesPerSegment; sample++) {
                double t = sample / (double) samplesPerSegment;
                dense.add(new Point(
                        (int) Math.round(a.x + (b.x - a.x) * t),
                        (int) Math.round(a.y + (b.y - a.y) * t)
                ));
            }
        }
        dense.add(points.getLast());
        return dense;
    }

    /**
     * A pair with either value negative ends the current stroke, and repeated separators create no
     * empty strokes. Coordinates are clamped to 0-1000, and single-point strokes are kept even
     * though they score 0. Example: [10, 20, 30, 40, -1, -1, 50, 60] gives the strokes [(10,20),
     * (30,40)] and [(50,60)].
     */
    private static List<List<Point>> decode(List<Integer> encoded) {
        List<List<Point>> strokes = new ArrayList<>();
        List<Point> current = new ArrayList<>();
        int points = 0;
        // Stops after MAX_TRACE_POINTS real points; separators do not count toward the limit, and
        // the stroke in progress is still kept below.
        for (int i = 0; i + 1 < encoded.size() && points < MAX_TRACE_POINTS; i += 2) {
            int x = encoded.get(i);
            int y = encoded.get(i + 1);
            if (x < 0 || y < 0) {
                if (!current.isEmpty()) {
                    strokes.add(List.copyOf(current));
                    current.clear();
                }
                continue;
            }
            current.add(new Point(clamp(x, 0, 1000), clamp(y, 0, 1000)));
            points++;
        }
        if (!current.isEmpty()) {
            strokes.add(List.copyOf(current));
        }
        return List.copyOf(strokes);
    }

    private static double distance(Point first, Point second) {
        return Math.hypot(first.x - second.x, first.y - second.y);
    }

    /**
     * Declaration order is the stroke order in every pattern, and therefore the order a trace must
     * follow. Reordering constants changes which drawn stroke is scored against which template
     * stroke.
     */
    public enum Section {
        HEAD,
        AUTHORITY,
        BODY,
        CORE,
        COMMAND,
        FOOT,
        FRAME
    }

    /**
     * Target box of one section in canvas units; fitInside scales by width and height, which are
     * plain differences of the bounds.
     */
    private record SectionLayout(int minimumX, int maximumX, int minimumY, int maximumY) {
        private int width() {
            return maximumX - minimumX;
        }

        private int height() {
            return maximumY - minimumY;
        }
    }

    /**
     * Left and right x of the paper outline on one canvas row, before padding is applied.
     */
    private record FrameBounds(int minimumX, int maximumX) {
    }

    /**
     * Six labels for the pattern's regions in the same top-to-bottom order as the sections; in
     * every listed pattern bodyGlyphs and commandGlyphs hold two characters.
     */
    public record Anatomy(
            String headGlyph,
            String authorityGlyph,
            String bodyGlyphs,
            String coreGlyph,
            String commandGlyphs,
            String footGlyph
    ) {
        /**
         * Returned for unknown ids and recipes; every field is an empty string rather than null.
         */
        private static final Anatomy EMPTY = new Anatomy("", "", "", "", "", "");
    }

    /**
     * Selects both the head drawing and the authority emblem.
     */
    private enum HeadStyle { CLEAN, SPIRIT, FIRE, THUNDER, SUPPRESS }

    private enum CoreStyle {
        PURIFY, LIGHT, SILENCE, FIRE, BLADE, GUARD, BIND, MOTION, MESSAGE,
        SUPPRESS, REPAIR, SOUL, BURST, THUNDER, TRACK, BREAK, MOUNTAIN, SPIRIT
    }

    private enum FootStyle { STAY, LAUNCH, ATTACH, SEAL, SCATTER, GUIDE }

    /**
     * Strokes follow Section order; for any recipe that is found the list has seven entries, the
     * last being the unchanged frame outline.
     */
    public record Pattern(List<Stroke> strokes, Anatomy anatomy) {
    }

    public record Stroke(Section section, List<Point> points) {
        /**
         * Tags the points as BODY.
         */
        public Stroke(List<Point> points) {
            this(Section.BODY, points);
        }
    }

    /**
     * Integer canvas position; smaller y lies toward the head region and larger y toward the foot.
     */
    public record Point(int x, int y) {
    }
}
