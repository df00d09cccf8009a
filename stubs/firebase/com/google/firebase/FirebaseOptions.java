// Stand-in for Firebase's FirebaseOptions: the settings Push builds from the portal's FCM config.
package com.google.firebase;

public final class FirebaseOptions {
  /**
   * Kept in package-private fields with no getters, unlike Firebase's FirebaseOptions, which
   * offers getApiKey and the like.
   */
  final String apiKey, applicationId, projectId, gcmSenderId;

  private FirebaseOptions(Builder b) {
    apiKey = b.apiKey; applicationId = b.applicationId; projectId = b.projectId; gcmSenderId = b.gcmSenderId;
  }

  public static final class Builder {
    private String apiKey, applicationId, projectId, gcmSenderId;

    public Builder setApiKey(String v) { apiKey = v; return this; }
    public Builder setApplicationId(String v) { applicationId = v; return this; }
    public Builder setProjectId(String v) { projectId = v; return this; }
    public Builder setGcmSenderId(String v) { gcmSenderId = v; return this; }

    public FirebaseOptions build() {
      if (apiKey == null || apiKey.isEmpty() || applicationId == null || applicationId.isEmpty())
        throw new IllegalArgumentException("apiKey and applicationId are required");
      return new FirebaseOptions(this);
    }
  }
}
