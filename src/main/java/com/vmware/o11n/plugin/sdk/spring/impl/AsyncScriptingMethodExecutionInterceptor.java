package com.vmware.o11n.plugin.sdk.spring.impl;

import com.vmware.o11n.plugin.sdk.spring.task.AsyncPluginTaskExecutor;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.Validate;
import org.springframework.core.Ordered;
import org.springframework.util.ReflectionUtils;

/**
 * An {@link org.aopalliance.aop.Advice} to be used with a
 * {@link AsyncScriptingMethodAnnotationAdvisor}.
 *
 * The intercepted method invocation is executed asynchronously via the
 * {@link AsyncPluginTaskExecutor}.
 *
 */
public class AsyncScriptingMethodExecutionInterceptor implements
		MethodInterceptor, Ordered {
	private final AsyncPluginTaskExecutor asyncPluginTaskExecutor;

	/**
	 * Create a new instance that delegates asynchronous task execution to the
	 * provided {@link AsyncPluginTaskExecutor}
	 *
	 * @param asyncPluginTaskExecutor
	 * 		The asynchronous executor to delegate to
	 */
	public AsyncScriptingMethodExecutionInterceptor(final AsyncPluginTaskExecutor asyncPluginTaskExecutor) {
		Validate.notNull(asyncPluginTaskExecutor);
		this.asyncPluginTaskExecutor = asyncPluginTaskExecutor;
	}

	/* (non-Javadoc)
	 * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
	 */
	public Object invoke(final MethodInvocation invocation) throws Throwable {
		// The caller gets whatever the executor returns for this task, not the target method's own
		// return value.
		return asyncPluginTaskExecutor.executeAsyncPluginTask(new Callable<Properties>() {
			public Properties call() throws Exception {
				try {
					// proceed() runs the rest of the interceptor chain, so advice ordered after
					// this one also runs inside the async task.
					final Object result = invocation.proceed();
					// Properties results pass through unchanged. Anything else, including null,
					// goes through wrapResponse.
					if (result instanceof Properties) {
						return (Properties) result;
					}
					return wrapResponse(result);
				} catch (final Exception e) {
					// Checked and runtime exceptions are rethrown unchanged, as the Callable
					// signature allows.
					throw e;
				} catch (final Throwable th) {
					// rethrowRuntimeException always throws, wrapping non-runtime Throwables. The
					// null return only satisfies the compiler.
					ReflectionUtils.rethrowRuntimeException(th);
					return null;
				}
			}
		});
	}

	/**
	 * Given an object that is not null, wrap it as a new instance of Properties.
	 * The object itself will be under a property named result. If the object is a
	 * {@link Map}, the Map contents itself will be the properties for the new
	 * Properties object instance.
	 *
	 * @param result
	 *            Result to wrap in a Properties object
	 * @return the Properties Object with the provided result wrapped inside, or null if null was provided
	 */
	protected Properties wrapResponse(final Object result) {
		if (result == null) {
			return null;
		}

		final Properties properties = new Properties();
		// Map entries become properties directly, with no "result" key. For example, {a=1} yields
		// a=1. Properties rejects null keys and values, so a Map holding a null throws
		// NullPointerException.
		if (result instanceof Map<?, ?>) {
			properties.putAll((Map<?, ?>) result);
		} else {
			properties.put("result", result);
		}
		return properties;
	}

	/* (non-Javadoc)
	 * @see org.springframework.core.Ordered#getOrder()
	 */
	public int getOrder() {
		// Highest precedence makes this the outermost interceptor, so every other matching advice
		// runs inside the async task rather than on the calling thread.
		return Ordered.HIGHEST_PRECEDENCE;
	}

	protected Properties error(final Throwable ex) {
		final Properties res = new Properties();
		res.put("ERROR", ex.toString());
		return res;
	}
}
