/*
 * Registers the library's beans in a Spring context with the caller's publisher and executor
 * service, then refreshes it; the tests build their contexts through the same method. main then
 * runs three paths in order against one context. First, an async method's trigger is watched until
 * the single-thread executor drains. Next, a Host policy fires a trigger and a gauge once the
 * policy service starts. Last, an update is fanned out to a registered factory.
 */
package example;

import ch.dunes.vso.sdk.api.IPluginEventPublisher;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.IPluginPublisher;
import ch.dunes.vso.sdk.api.PluginTrigger;
import ch.dunes.vso.sdk.api.PluginWatcher;

import com.vmware.o11n.plugin.sdk.spring.AbstractSpringPluginFactory;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.o11n.plugin.sdk.spring.impl.DynamicProperties;
import com.vmware.o11n.plugin.sdk.spring.impl.GlobalPluginNotificationHandlerImpl;
import com.vmware.o11n.plugin.sdk.spring.impl.PluginNameAwareBeanPostProcessor;
import com.vmware.o11n.plugin.sdk.spring.impl.PolicyServiceImpl;
import com.vmware.o11n.plugin.sdk.spring.impl.WatchRequestServiceImpl;
import com.vmware.o11n.plugin.sdk.spring.policy.Policy;
import com.vmware.o11n.plugin.sdk.spring.policy.PolicyListener;
import com.vmware.o11n.plugin.sdk.spring.task.AsyncScriptingMethod;
import com.vmware.o11n.plugin.sdk.spring.task.AsyncScriptingMethodAnnotationBeanPostProcessor;
import com.vmware.o11n.plugin.sdk.spring.task.DefaultAsyncPluginTaskExecutor;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Starts the library in a Spring application context as a plug-in wires it, then plays the server's
 * part: the publishers and the notification handler it hands in print what they receive.
 */
public class Example {

	/**
	 * A bean of the plug-in whose method runs asynchronously.
	 */
	public static class Calculator {
		/**
		 * Through the context's bean the call returns a PluginTrigger rather than the Integer, so
		 * callers cast it; the tests expect the watcher to receive {result=49} for 7.
		 */
		@AsyncScriptingMethod
		public Object square(final int x) {
			return x * x;
		}
	}

	/**
	 * The context comes back refreshed and belongs to the caller, who must close it; the executor
	 * service stays the caller's to shut down, as main does.
	 */
	public static GenericApplicationContext context(final String pluginName, final IPluginPublisher publisher,
			final ExecutorService executor) {
		final GenericApplicationContext context = new GenericApplicationContext();
		// Added straight to the bean factory before refresh, so it sees each bean as it is built;
		// the plug-in name reaches the beans this way, and the tests read it back as plugin.name.
		context.getBeanFactory().addBeanPostProcessor(new PluginNameAwareBeanPostProcessor(pluginName));
		context.registerBean("watchRequestService", WatchRequestServiceImpl.class,
				bd -> bd.getPropertyValues().add("pluginPublisher", publisher));
		// The reference resolves by bean name when the executor bean is built, so that bean shares
		// the one watch request service that holds the publisher.
		context.registerBean("asyncPluginTaskExecutor", DefaultAsyncPluginTaskExecutor.class,
				bd -> bd.getPropertyValues().add("watchRequestService", new RuntimeBeanReference("watchRequestService"))
						.add("executorService", executor));
		// Registered without a name; during refresh it handles beans with @AsyncScriptingMethod
		// methods, such as calculator, and uses the executor bean for them.
		context.registerBean(AsyncScriptingMethodAnnotationBeanPostProcessor.class, bd -> bd.getPropertyValues()
				.add("asyncPluginTaskExecutor", new RuntimeBeanReference("asyncPluginTaskExecutor")));
		context.registerBean("dynamicProperties", DynamicProperties.class);
		context.registerBean("policyService", PolicyServiceImpl.class);
		context.registerBean("notificationHandler", GlobalPluginNotificationHandlerImpl.class);
		context.registerBean("calculator", Calculator.class);
		context.refresh();
		return context;
	}

	public static void main(final String[] args) throws Exception {
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		try (GenericApplicationContext context = context("example",
				(watcherId, props) -> System.out.println("watcher event " + props), executor)) {
			final WatchRequestServiceImpl watchRequestService = context.getBean(WatchRequestServiceImpl.class);
			final PluginTrigger trigger = (PluginTrigger) context.getBean(Calculator.class).square(7);
			// A watcher added before start is held until start hands it to the listeners, which is
			// why addWatcher comes first here.
			watchRequestService.addWatcher(new PluginWatcher(trigger));
			watchRequestService.start();
			// Shutdown lets the queued task finish, and the wait of up to 10 seconds means the
			// reply has been pushed before it is looked up; a timeout is ignored here.
			executor.shutdown();
			executor.awaitTermination(10, TimeUnit.SECONDS);
			System.out.println("lost reply " + watchRequestService.retrieveLostReply(trigger));

			final PolicyServiceImpl policyService = context.getBean(PolicyServiceImpl.class);
			// Registered before the event publisher and before start; the policy for host-1 starts
			// only once both are in place.
			policyService.addPolicyListener("Host", new PolicyListener() {
				public void policyStarted(final Policy policy) {
					final Properties props = new Properties();
					props.put("temperature", "90");
					policy.activateTrigger("overheated", props);
					policy.activateGauge("load", "cpu0", 0.75);
				}

				public void policyStopped(final Policy policy) {
				}
			});
			final InventoryRef host = new InventoryRef("Host", "host-1");
			policyService.registerEventPublisher(host, new IPluginEventPublisher() {
				public void pushTrigger(final String type, final String id, final String name, final Properties props) {
					System.out.println("trigger " + name + " on " + type + " " + id + " " + props);
				}

				public void pushGauge(final String type, final String id, final String name, final String device,
						final double value) {
					System.out.println("gauge " + name + " " + device + " on " + type + " " + id + " = " + value);
				}
			});
			policyService.start();
			// Triggers that the policy activated are kept and handed back one per call, oldest
			// first, then null.
			System.out.println("lost trigger " + policyService.retrieveLostActivatedTrigger(host, "overheated"));

			// The empty body makes a concrete subclass of the abstract factory.
			context.getBean(GlobalPluginNotificationHandlerImpl.class).addFactory(
					new AbstractSpringPluginFactory("session-1", new IPluginNotificationHandler() {
						public void notifyElementUpdated(final String type, final String id) {
							System.out.println("updated " + type + " " + id);
						}

						public void notifyElementInvalidate(final String type, final String id) {
							System.out.println("invalidate " + type + " " + id);
						}

						public void notifyElementDeleted(final String type, final String id) {
							System.out.println("deleted " + type + " " + id);
						}
					}) {
					});
			// Reaches the handler of every added factory with the reference's type and id.
			context.getBean(GlobalPluginNotificationHandlerImpl.class).notifyElementUpdated(host);

			System.out.println("dynamic properties " + context.getBean("dynamicProperties"));
		}
	}
}
