package io.dorvenor.iab;

public enum MarketName {
    GOOGLE_PLAY("google_play");

    private final String apiName;

    MarketName(String apiName) {
        this.apiName = apiName;
    }

    public String getAPIName() {
        return apiName;
    }
}
