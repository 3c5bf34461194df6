/*
 * Keeps one Policy per inventory reference, tells the listeners registered for that reference's
 * type when policies start and stop, and saves the properties of activated triggers so they can be
 * fetched later. Register and unregister work goes through a TaskBuffer, so policiesByRef is
 * untouched and no listener is called until start() releases the buffer; after that the tasks run
 * at once on the caller's thread. policiesByRef is a concurrent map, while lostTriggers and
 * listenersByType are guarded by synchronizing on the maps themselves.
 */
package com.vmware.o11n.plugin.sdk.spring.impl;

import ch.dunes.vso.sdk.api.IPluginEventPublisher;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.o11n.plugin.sdk.spring.policy.Policy;
import com.vmware.o11n.plugin.sdk.spring.policy.PolicyListener;
import com.vmware.o11n.plugin.sdk.spring.policy.PolicyService;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the policy service.
 *
 */
public final class PolicyServiceImpl implements PolicyService {
	/**
	 * Pairs an inventory reference with a trigger name as the lookup key for saved triggers;
	 * equals and hashCode both use the two fields, treating null as a value.
	 */
	private static final class Key {
		private final InventoryRef ref;
		private final String eventName;

		private Key(final InventoryRef ref, final String eventName) {
			this.ref = ref;
			this.eventName = eventName;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (eventName == null ? 0 : eventName.hashCode());
			result = prime * result + (ref == null ? 0 : ref.hashCode());
			return result;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final Key other = (Key) obj;
			if (eventName == null) {
				if (other.eventName != null) {
					return false;
				}
			} else if (!eventName.equals(other.eventName)) {
				return false;
			}
			if (ref == null) {
				if (other.ref != null) {
					return false;
				}
			} else if (!ref.equals(other.ref)) {
				return false;
			}
			return true;
		}
	}

	private static final Logger log = LoggerFactory.getLogger(PolicyServiceImpl.class);

	/**
	 * Cap for each (reference, trigger name) buffer: once 200 properties are held, adding another
	 * drops the oldest.
	 */
	private static final int MAX_LOST_TRIGGERS_PER_OBJECT = 200;

	private final ConcurrentMap<InventoryRef, Policy> policiesByRef;
	/**
	 * Values are softly referenced, so a buffer and its saved triggers may be cleared under memory
	 * pressure; the map itself is not synchronized, so every access locks on it.
	 */
	private final Map<Key, CircularFifoBuffer> lostTriggers;
	/**
	 * Maps an inventory type to a collection of listeners; every access locks on this map.
	 */
	private final MultiValueMap listenersByType;
	/**
	 * Holds register and unregister tasks until start() releases them, then runs them in the order
	 * they were queued.
	 */
	private final TaskBuffer policyBuffer;

	/**
	 * Create a new one
	 */
	public PolicyServiceImpl() {
		policiesByRef = new ConcurrentHashMap<InventoryRef, Policy>();
		// hard keys, soft values
		lostTriggers = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.SOFT);
		listenersByType = new MultiValueMap();
		policyBuffer = new TaskBuffer();
	}

	public void unregisterEventPublisher(final InventoryRef ref, final IPluginEventPublisher publisher) {
		Validate.notNull(ref);
		Validate.notNull(publisher);

		// Queued like registration, so an unregister issued before start runs after the earlier
		// register for the same reference.
		policyBuffer.queueTaskForLater(new Runnable() {
			public void run() {
				final Policy removed = policiesByRef.remove(ref);
				if (removed != null) {
					notifyPolicyStopped(removed);

					// Drops saved triggers under every trigger name for this reference, but only
					// when a policy was actually removed.
					synchronized (lostTriggers) {
						final Iterator<Map.Entry<Key, CircularFifoBuffer>> iterator = lostTriggers.entrySet().iterator();
						while (iterator.hasNext()) {
							final Map.Entry<Key, ?> e = iterator.next();
							if (e.getKey().ref.equals(ref)) {
								iterator.remove();
							}
						}
					}
				}
			}
		});
	}

	public void registerEventPublisher(final InventoryRef ref, final IPluginEventPublisher pluginEventPublisher) {
		Validate.notNull(ref);
		Validate.notNull(pluginEventPublisher);

		// The policy forwards gauges and triggers to the publisher captured here.
		final Policy policy = new Policy(ref) {
			@Override
			public void activateGauge(final String gaugeName, final String deviceName, final double gaugeValue) {
				Validate.notEmpty(gaugeName);
				pluginEventPublisher.pushGauge(getInventoryRef().getType(), getInventoryRef().getId(), gaugeName,
						deviceName, gaugeValue);
			}

			@Override
			public void activateTrigger(final String triggerName, final Properties props) {
				Validate.notEmpty(triggerName);
				pluginEventPublisher.pushTrigger(getInventoryRef().getType(), getInventoryRef().getId(), triggerName,
						props);

				// Triggers activated with null properties are published but not kept.
				if (props != null) {
					saveTrigger(key(getInventoryRef(), triggerName), props);
				}
			}
		};

		// The policy is stored and announced only when the task runs; registering the same
		// reference again replaces the old policy without a stop notice for it.
		policyBuffer.queueTaskForLater(new Runnable() {
			public void run() {
				policiesByRef.put(ref, policy);
				notifyPolicyStarted(policy);
			}
		});
	}

	/**
	 * Keeps the properties of an activated trigger so they can be retrieved later
	 *
	 * @param key Key
	 * @param props Properties
	 */
	private void saveTrigger(final Key key, final Properties props) {
		synchronized (lostTriggers) {
			CircularFifoBuffer buf = lostTriggers.get(key);
			// The buffer for a key is created on its first saved trigger.
			if (buf == null) {
				buf = new CircularFifoBuffer(MAX_LOST_TRIGGERS_PER_OBJECT);
				lostTriggers.put(key, buf);
			}
			buf.add(props);
		}
	}

	private static Key key(final InventoryRef inventoryRef, final String eventName) {
		return new Key(inventoryRef, eventName);
	}

	private void notifyPolicyStarted(final Policy policy) {
		synchronized (listenersByType) {
			// Listeners are found by the policy's inventory type; a failing listener is logged and
			// the rest are still called.
			final Collection<PolicyListener> listeners = (Collection<PolicyListener>) listenersByType.getCollection(policy
					.getInventoryRef().getType());
			if (listeners != null) {
				for (final PolicyListener li : listeners) {
					try {
						li.policyStarted(policy);
					} catch (final Exception e) {
						log.warn("error notifying " + li, e);
					}
				}
			}
		}
	}

	private void notifyPolicyStopped(final Policy policy) {
		synchronized (listenersByType) {
			final Collection<PolicyListener> listeners = (Collection<PolicyListener>) listenersByType.getCollection(policy
					.getInventoryRef().getType());
			if (listeners != null) {
				for (final PolicyListener li : listeners) {
					try {
						li.policyStopped(policy);
					} catch (final Exception e) {
						log.warn("error notifying " + li, e);
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.vmware.o11n.plugin.sdk.spring.policy.PolicyService#addPolicyListener(java.lang.String,
	 * com.vmware.o11n.plugin.sdk.spring.policy.PolicyListener)
	 */
	public void addPolicyListener(final String type, final PolicyListener li) {
		Validate.notEmpty(type);
		Validate.notNull(li);
		synchronized (listenersByType) {
			// The listener is added to the collection for the type, so adding the same listener
			// twice stores it twice.
			listenersByType.put(type, li);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.vmware.o11n.plugin.sdk.spring.policy.PolicyService#removePolicyListener(java.lang.String,
	 * com.vmware.o11n.plugin.sdk.spring.policy.PolicyListener)
	 */
	public void removePolicyListener(final String type, final PolicyListener li) {
		Validate.notEmpty(type);
		Validate.notNull(li);
		synchronized (listenersByType) {
			listenersByType.remove(type, li);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.vmware.o11n.plugin.sdk.spring.policy.PolicyService#retrieveLostActivatedTrigger(com.vmware.o11n.plugin.sdk
	 * .spring.InventoryRef, java.lang.String)
	 */
	public Properties retrieveLostActivatedTrigger(final InventoryRef ref, final String triggerName) {
		Validate.notNull(ref);
		Validate.notEmpty(triggerName);

		synchronized (lostTriggers) {
			// Hands out saved properties oldest first: after trigger t on reference R fires with
			// A, B, then C, successive calls return A, B, C and then null.
			final CircularFifoBuffer buf = lostTriggers.get(key(ref, triggerName));
			if (buf == null || buf.isEmpty()) {
				return null;
			}

			return (Properties) buf.remove();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.vmware.o11n.plugin.sdk.spring.policy.PolicyService#start()
	 */
	public void start() {
		// Runs the queued tasks exactly once; later calls do nothing.
		policyBuffer.release();
	}
}
