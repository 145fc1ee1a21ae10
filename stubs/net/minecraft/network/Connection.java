// Stand-in for Minecraft's Connection: a netty handler that records the packets sent through it; no network wire.
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketListener;

public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private final List<Packet<?>> sent = new ArrayList<>();
    private PacketListener listener;
    private boolean connected = true;
    public Connection(PacketFlow receiving) { this.receiving = receiving; }
    public PacketFlow getReceiving() { return receiving; }
    public PacketFlow getSending() { return receiving.getOpposite(); }
    public void setListener(PacketListener listener) { this.listener = listener; }
    public PacketListener getPacketListener() { return listener; }
    /**
     * Only records the packet in sentPackets, where Minecraft writes it to the channel.
     */
    public void send(Packet<?> packet) { sent.add(packet); }
    public List<Packet<?>> sentPackets() { return sent; }
    public boolean isConnected() { return connected; }
    public java.net.SocketAddress getRemoteAddress() { return new io.netty.channel.local.LocalAddress("local"); }
    public void disconnect(Component reason) { connected = false; }
    /**
     * Drops every inbound message; Minecraft's passes them to the listener.
     */
    @Override public void channelRead(ChannelHandlerContext ctx, Object msg) {}
}
