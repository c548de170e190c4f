/*
 * Offers MessageSender's channel failover sending under another type name and adds no behavior of
 * its own.
 */
package coop.bancocredicoop.service.core.sender.socket;

public class CoreSenderProvider extends MessageSender {

}
