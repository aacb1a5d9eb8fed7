package com.pax.poslink.proxy.commandHandler;

/**
 * The P00 handler of the POS listener; the host connect is the same as in a transaction.
 */
public class CommandP00HandlerPOSListener extends CommandP00Handler {
}
