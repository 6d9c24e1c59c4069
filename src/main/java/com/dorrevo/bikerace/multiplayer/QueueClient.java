/*
 * Wraps an SQS client for a fixed set of queues addressed by index into queueUrls. Each send,
 * delete and receive call starts its own thread and returns at once. Failures are logged to
 * analytics rather than thrown. receive takes at most one message, deletes it once consumed, and
 * always reports to the callback on the worker thread, passing null when nothing new arrived.
 */
package com.dorrevo.bikerace.multiplayer;

import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.dorrevo.bikerace.AnalyticsTracker;

import java.util.List;

class QueueClient
{
	public interface MessageCallback
	{
		void onMessage(String message, int queueIndex);
	}

	private final com.amazonaws.services.sqs.AmazonSQSClient client;
	/**
	 * Callers pick a queue by its position in this array.
	 */
	private String[] queueUrls;

	QueueClient(com.amazonaws.services.sqs.AmazonSQSClient client, String[] queueUrls)
	{
		this.client = client;
		this.queueUrls = queueUrls;
	}

	/**
	 * A null message is dropped before any thread starts.
	 */
	public void send(final String message, final int queueIndex)
	{
		if (message == null)
		{
			return;
		}

		checkIndex(queueIndex);

		// One thread per send, so no ordering between sends is enforced.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					SendMessageRequest request = new SendMessageRequest(queueUrls[queueIndex], message);
					client.sendMessage(request);
				}
				catch (Exception e)
				{
					AnalyticsTracker.getInstance().logError(e);
				}
			}
		}).start();
	}

	public void delete(final Message message, final int queueIndex)
	{
		if (message == null)
		{
			return;
		}

		checkIndex(queueIndex);

		// Deletion needs the receipt handle from a received Message, not its body.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					DeleteMessageRequest request = new DeleteMessageRequest(queueUrls[queueIndex], message.getReceiptHandle());
					client.deleteMessage(request);
				}
				catch (Exception e)
				{
					AnalyticsTracker.getInstance().logError(e);
				}
			}
		}).start();
	}

	/**
	 * lastKnownMessage marks a body already handled, so re-reading the same message reports null.
	 */
	public void receive(final String lastKnownMessage, final int queueIndex, final MessageCallback messageCallback)
	{
		checkIndex(queueIndex);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String message = null;
				try
				{
					ReceiveMessageRequest request = new ReceiveMessageRequest(queueUrls[queueIndex]);
					// Limited to one message per request, so each call handles at most one.
					request.setMaxNumberOfMessages(1);
					List<Message> messages = client.receiveMessage(request).getMessages();
					if (messages.size() > 0)
					{
						Message messageObject = messages.get(0);
						if (null != messageObject)
						{
							message = messageObject.getBody();
							// A body equal to the last known message is left in the queue and not
							// deleted; any other body is deleted and passed on.
							if (lastKnownMessage.equals(message))
							{
								message = null;
							}
							else
							{
								delete(messageObject, queueIndex);
							}
						}
					}
				}
				catch (Exception e)
				{
					AnalyticsTracker.getInstance().logError(e);
				}

				// Runs after errors too, so the callback receives null when the request fails
				// before a body is read.
				if (messageCallback != null)
				{
					messageCallback.onMessage(message, queueIndex);
				}
			}
		}).start();
	}

	private void checkIndex(int queueIndex)
	{
		if (queueIndex < 0 && queueIndex >= queueUrls.length)
		{
			throw new IllegalArgumentException();
		}
	}
}
