/*
 * Holds the client's copy of dao guidance progress. accept replaces the tracked chapter, the cave
 * target and the whole chapter table from each sync. notice stores a short-lived notice, and tick
 * counts it down once per call. isCurrentAction matches an action against the current objective of
 * the tracked chapter, read from DaoGuidanceContent. All state is static and stays until the next
 * sync or notice overwrites it.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.guidance.DaoGuidanceContent;
import com.example.immortal_cultivation_mod.network.DaoGuidancePayloads;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DaoGuidanceClient {
    /**
     * Insertion-ordered, so iteration follows the order of chapters in the last sync.
     */
    private static final Map<String, DaoGuidancePayloads.ChapterState> CHAPTERS = new LinkedHashMap<>();
    private static String trackedChapter = "";
    private static String caveTargetDimension = "";
    private static int caveTargetX;
    private static int caveTargetZ;
    private static String noticeKind = "";
    private static String noticeId = "";
    private static String noticeNextId = "";
    private static int noticeTicks;

    private DaoGuidanceClient() {}

    public static void accept(DaoGuidancePayloads.ClientboundDaoGuidanceSyncPayload payload) {
        trackedChapter = payload.trackedChapter();
        caveTargetDimension = payload.caveTargetDimension();
        caveTargetX = payload.caveTargetX();
        caveTargetZ = payload.caveTargetZ();
        // Cleared before refilling, so chapters missing from a sync are forgotten. A duplicate id
        // keeps the later entry.
        CHAPTERS.clear();
        for (DaoGuidancePayloads.ChapterState chapter : payload.chapters()) {
            CHAPTERS.put(chapter.id(), chapter);
        }
    }

    public static void notice(DaoGuidancePayloads.ClientboundDaoGuidanceNoticePayload payload) {
        noticeKind = payload.kind();
        noticeId = payload.id();
        noticeNextId = payload.nextId();
        // A complete notice lasts 120 ticks, and any other kind lasts 100.
        noticeTicks = "complete".equals(noticeKind) ? 120 : 100;
    }

    public static void tick() {
        // Stops at zero, so a value of zero means no notice is showing.
        if (noticeTicks > 0) noticeTicks--;
    }

    public static String trackedChapter() {
        return trackedChapter;
    }

    public static boolean hasCaveTarget() {
        // A blank dimension string means there is no cave target.
        return !caveTargetDimension.isBlank();
    }

    public static String caveTargetDimension() {
        return caveTargetDimension;
    }

    public static int caveTargetX() {
        return caveTargetX;
    }

    public static int caveTargetZ() {
        return caveTargetZ;
    }

    public static int caveTargetDistance(double playerX, double playerZ) {
        // Horizontal distance rounded to whole blocks; Y is ignored.
        return (int) Math.round(Math.hypot(caveTargetX - playerX, caveTargetZ - playerZ));
    }

    public static String caveTargetDirection(double playerX, double playerZ) {
        double angle = Math.atan2(caveTargetZ - playerZ, caveTargetX - playerX);
        // atan2 of dz and dx is measured from +X and split into eight 45 degree sectors, and
        // adding 0.5 before floor rounds to the nearest sector. With +Z as south, index 2 is S.
        // Example: a target due north gives an angle of -π/2, then -2 + 0.5 floors to -2, and
        // floorMod gives 6, which is N.
        int index = Math.floorMod((int) Math.floor(angle / (Math.PI / 4.0) + 0.5), 8);
        return switch (index) {
            case 0 -> "E";
            case 1 -> "SE";
            case 2 -> "S";
            case 3 -> "SW";
            case 4 -> "W";
            case 5 -> "NW";
            case 6 -> "N";
            default -> "NE";
        };
    }

    public static DaoGuidancePayloads.ChapterState state(String chapterId) {
        // An unknown chapter reads as undiscovered and incomplete with zero counters, never null.
        return CHAPTERS.getOrDefault(chapterId, new DaoGuidancePayloads.ChapterState(chapterId, false, false, 0, 0));
    }

    public static boolean discovered(String chapterId) {
        return state(chapterId).discovered();
    }

    public static boolean complete(String chapterId) {
        return state(chapterId).complete();
    }

    public static boolean isCurrentAction(String action) {
        DaoGuidanceContent.Chapter chapter = DaoGuidanceContent.chapter(trackedChapter);
        if (chapter == null) return false;
        DaoGuidancePayloads.ChapterState state = state(trackedChapter);
        // False once the chapter is complete or when the objective index has run past the
        // chapter's objective list.
        return state.discovered()
                && !state.complete()
                && state.objectiveIndex() < chapter.objectives().size()
                && chapter.objectives().get(state.objectiveIndex()).action().equals(action);
    }

    public static int noticeTicks() {
        return noticeTicks;
    }

    public static String noticeKind() {
        return noticeKind;
    }

    public static String noticeId() {
        return noticeId;
    }

    public static String noticeNextId() {
        return noticeNextId;
    }
}
