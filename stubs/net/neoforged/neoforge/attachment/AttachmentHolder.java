// Stand-in for NeoForge's AttachmentHolder: holds per-holder data, created from the type's default on first read.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;

public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }
    @SuppressWarnings("unchecked")
    @Override public <T> T getData(AttachmentType<T> type) { return (T) attachments.computeIfAbsent(type, t -> type.createDefault()); }
    @SuppressWarnings("unchecked")
    @Override public <T> T setData(AttachmentType<T> type, T data) { return (T) attachments.put(type, data); }
    /**
     * Only types with a codec are copied, and the value object itself goes into target so both
     * holders share it; NeoForge instead copies a value by writing it with its serializer and
     * reading it back.
     */
    public void copyAttachmentsTo(AttachmentHolder target, boolean wasDeath) { for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) if (e.getKey().codec() != null && (!wasDeath || e.getKey().copiesOnDeath())) target.attachments.put(e.getKey(), e.getValue()); }
    @SuppressWarnings("unchecked")
    @Override public <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }
}
