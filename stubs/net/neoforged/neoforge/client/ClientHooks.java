// Stand-in for NeoForge's ClientHooks: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client;

public class ClientHooks {
}
