package com.pelrorio.adman;

/**
 * What to ask the ad server for. Fields are mutable so that update can change a request in place.
 */
public class AdmanRequest {
    public Region region;
    public Integer siteId;
    public Integer playerId;
    public Integer preview;
    public Type type;

    public AdmanRequest(Region region, Integer siteId, Integer playerId, Integer preview, Type type) {
        this.region = region;
        this.siteId = siteId;
        this.playerId = playerId;
        this.preview = preview;
        this.type = type;
    }

    /**
     * Writes the builder's values into each request. With all, every field is written, nulls
     * included; otherwise only the builder's non-null values.
     */
    public static void update(AdmanRequest[] requests, Builder bld, boolean all) {
        for (AdmanRequest request : requests) {
            if (all || bld.region != null) request.region = bld.region;
            if (all || bld.siteId != null) request.siteId = bld.siteId;
            if (all || bld.playerId != null) request.playerId = bld.playerId;
            if (all || bld.preview != null) request.preview = bld.preview;
            if (all || bld.type != null) request.type = bld.type;
        }
    }

    public static class Builder {
        private Region region;
        private Integer siteId;
        private Integer playerId;
        private Integer preview;
        private Type type;

        public Builder setRegion(Region region) {
            this.region = region;
            return this;
        }

        public Builder setSiteId(Integer siteId) {
            this.siteId = siteId;
            return this;
        }

        public Builder setPlayerId(Integer playerId) {
            this.playerId = playerId;
            return this;
        }

        public Builder setPreview(Integer preview) {
            this.preview = preview;
            return this;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public AdmanRequest build() {
            return new AdmanRequest(region != null ? region : Region.DEFAULT, siteId, playerId, preview, type);
        }
    }
}
