package com.vmware.o11n.plugin.sdk.spring.impl;

import com.vmware.o11n.plugin.sdk.spring.task.AsyncPluginTaskExecutor;
import com.vmware.o11n.plugin.sdk.spring.task.AsyncScriptingMethod;

import org.aopalliance.aop.Advice;
import org.apache.commons.lang.Validate;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;

/**
 * An advisor that uses the annotation {@link AsyncScriptingMethod} to determine
 * if a Plug-in SDK Spring API method execution should be intercepted by
 * an {@link AsyncScriptingMethodExecutionInterceptor}
 *
 */
public class AsyncScriptingMethodAnnotationAdvisor extends
		AbstractPointcutAdvisor {
	private static final long serialVersionUID = 2815396908789172285L;
	private Advice advice;
	private Pointcut pointcut;
	private final AsyncPluginTaskExecutor asyncPluginTaskExecutor;

	/**
	 * Create a new advisor and initialize it with a new instance of
	 * {@link AsyncScriptingMethodExecutionInterceptor}
	 *
	 * @param asyncPluginTaskExecutor
	 * 		The asynchronous task executor
	 */
	public AsyncScriptingMethodAnnotationAdvisor(final AsyncPluginTaskExecutor asyncPluginTaskExecutor) {
		// The executor is checked and stored before buildAdvice runs, because the interceptor
		// built there receives it.
		Validate.notNull(asyncPluginTaskExecutor);
		this.asyncPluginTaskExecutor = asyncPluginTaskExecutor;
		// Both are built inside the constructor, so a subclass override of buildAdvice or
		// buildPointcut runs before that subclass's own fields are set.
		this.advice = buildAdvice();
		this.pointcut = buildPointcut();
	}

	public Pointcut getPointcut() {
		return this.pointcut;
	}

	public Advice getAdvice() {
		return this.advice;
	}

	/**
	 * Create a new instance of {@link AsyncScriptingMethodExecutionInterceptor} as
	 * the advice for this advisor.
	 * @return a created {@link AsyncScriptingMethodExecutionInterceptor}
	 */
	protected Advice buildAdvice() {
		return new AsyncScriptingMethodExecutionInterceptor(asyncPluginTaskExecutor);
	}

	/**
	 * Create a new pointcut matching methods annotated with {@link AsyncScriptingMethod}
	 *
	 * @return a pointcut matching methods annotated with {@link AsyncScriptingMethod}
	 */
	protected Pointcut buildPointcut() {
		// With a null class annotation type, every class matches. Only the method-level
		// AsyncScriptingMethod annotation decides interception.
		return new AnnotationMatchingPointcut(null, AsyncScriptingMethod.class);
	}
}
