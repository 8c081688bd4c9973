/*
 * A session-scoped holder for one user's running CancelableQuery objects, kept in a synchronized
 * set that request handlers in that session reach through the proxied bean.
 */
package com.soldenor.lcpa.ap.rest.controller;

import com.soldenor.lcpa.ap.backend.common.CancelableQuery;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

import springfox.documentation.annotations.ApiIgnore;

/**
 * This collection holds running queries
 */
@ApiIgnore
@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS) //for holding the value in session
public class SessionQueries {

	/**
	 * Collections.synchronizedSet locks individual calls such as add and remove. Iterating the
	 * returned set still needs a synchronized block on it, as the JDK requires.
	 */
	Set<CancelableQuery> queries = Collections.synchronizedSet(new HashSet<>());

	public Set<CancelableQuery> getQueries() {
		return queries;
	}


}
