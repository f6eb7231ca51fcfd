// Stand-in for the Uber rides SDK's SessionConfiguration (rides-android, not served), with the names the code
// calls: c.a_2 is its builder, a(clientId) sets the client id and a() builds.
package com.uber.sdk.core.a;

public class c {
	public final String clientId;

	c(String clientId) { this.clientId = clientId; }

	public static class a_2 {
		private String clientId;

		public a_2 a(String clientId) { this.clientId = clientId; return this; }

		public c a() { return new c(clientId); }
	}
}
