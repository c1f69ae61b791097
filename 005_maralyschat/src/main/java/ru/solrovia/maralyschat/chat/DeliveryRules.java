/*
 * Decides message delivery: canReceive requires the recipient's channel to equal the message
 * channel, then defers to shouldStore, which passes every non-LOCAL message.
 */
package ru.solrovia.maralyschat.chat;

public final class DeliveryRules {
	private DeliveryRules() {
	}

	public static boolean canReceive(ChatChannel recipientChannel, ChatChannel messageChannel,
	                                 boolean sameDimension, double distanceSquared, double localRadius) {
		return recipientChannel.receives(messageChannel)
			&& shouldStore(messageChannel, sameDimension, distanceSquared, localRadius);
	}

	public static boolean shouldStore(ChatChannel messageChannel, boolean sameDimension,
	                                  double distanceSquared, double localRadius) {
		if (messageChannel != ChatChannel.LOCAL) {
			return true;
		}
		// Squares are compared, so no square root is needed: radius 50 admits distanceSquared 1600
		// (distance 40), but never a sender in another dimension.
		return sameDimension && distanceSquared <= localRadius * localRadius;
	}
}
