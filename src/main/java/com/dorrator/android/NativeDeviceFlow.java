/*
 * Guards asynchronous device sign-in work against staleness. begin issues a Ticket carrying a
 * fresh sequence number with the store epoch and account, and current accepts it only if no later
 * begin or cancel happened and the epoch and account still match. It also holds one deferred read
 * command keyed by request id.
 */
package com.dorrator.android;

final class NativeDeviceFlow {
	private long sequence;
	private int readGeneration;
	private Runnable pendingRead;

	synchronized Ticket begin(long epoch, int account) {
		return new Ticket(++sequence, epoch, account);
	}

	synchronized boolean current(Ticket ticket, long epoch, int account) {
		return ticket.sequence == sequence
			&& ticket.epoch == epoch
			&& ticket.account == account;
	}

	synchronized void deferRead(int requestId, Runnable command) {
		readGeneration = requestId;
		pendingRead = command;
	}

	synchronized Runnable takeRead(int requestId) {
		// A mismatched id yields null, and the slot is emptied either way, so a stored command is
		// handed out at most once.
		Runnable command = readGeneration == requestId ? pendingRead : null;
		pendingRead = null;
		return command;
	}

	synchronized void discardRead() {
		pendingRead = null;
	}

	synchronized void cancel() {
		// Bumping sequence makes every outstanding Ticket stale.
		sequence++;
		pendingRead = null;
	}

	static final class Ticket {
		final long sequence;
		final long epoch;
		final int account;

		Ticket(long sequence, long epoch, int account) {
			this.sequence = sequence;
			this.epoch = epoch;
			this.account = account;
		}
	}
}
