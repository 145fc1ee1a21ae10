package com.example.immortal_cultivation_mod.attachment;

import java.util.List;

/** Body types a cultivator can have; 天外之魔 is the outer-demon body that keeps a system. */
public final class BodyTypes {
    private static final List<String> ALL = List.of("凡体", "初灵体", "清灵体", "玄灵体", "天外之魔");

    private BodyTypes() {
    }

    /** Unknown body types become the ordinary 凡体. */
    public static String sanitize(String bodyType) {
        // The first entry is the fallback, so 凡体 must stay first.
        return ALL.contains(bodyType) ? bodyType : ALL.getFirst();
    }
}
