package app.network.api;

import java.util.ArrayList;
import java.util.List;

import app.base.common.model.layer.LayersResponse;
import app.map2.BusStation;
import app.map2.CommentPage;
import app.map2.PointDetail;
import org.zenvevex.neshan.zurich.request.RoadEntity;
import app.mobile.client.model.layers.LayerPointsResponse;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import org.zenvevex.neshan.zurich.request.PointErrorsEntity;

/**
 * The map service at http://gateway.example/service/ (ServiceFactory). Reads are GET with query
 * parameters, writes are form POSTs; each path is the method's name without its "get" prefix.
 */
public interface MapApi {

    /**
     * Raw JSON of a {@link LayersResponse}; the caller caches the text as it came.
     */
    @GET("dynamicLayers")
    Call<ResponseBody> getDynamicLayers();

    /**
     * Points of one realtime layer, with their geometry in WGS84 WKT.
     */
    @GET("layerPoints")
    Call<LayerPointsResponse> getLayerPoints(@Query("layerId") int layerId);

    /**
     * Reported errors of the points around x, y (EPSG:3857), first page.
     */
    @GET("pointErrors")
    Call<ArrayList<PointErrorsEntity>> getPointErrors(@Query("token") String token, @Query("x") double x, @Query("y") double y);

    /**
     * Same endpoint with an explicit page; the overload without page asks for the first one.
     */
    @GET("pointErrors")
    Call<List<PointErrorsEntity>> getPointErrors(@Query("token") String token, @Query("page") int page, @Query("x") double x, @Query("y") double y);

    /**
     * action: Accept, Reject or DontKnow.
     */
    @FormUrlEncoded
    @POST("reviewPointError")
    Call<Boolean> reviewPointError(@Field("pointErrorId") int pointErrorId, @Field("token") String token, @Field("action") String action);

    /**
     * Reported road errors around x, y (EPSG:3857).
     */
    @GET("roadEntities")
    Call<List<RoadEntity>> getRoadEntities(@Query("token") String token, @Query("page") int page, @Query("x") double x, @Query("y") double y);

    @FormUrlEncoded
    @POST("submitReview")
    Call<Boolean> submitReview(@Field("id") int id, @Field("token") String token, @Field("action") String action);

    /**
     * The road at a position (EPSG:3857).
     */
    @GET("lookupPlace")
    Call<org.zenvevex.neshan.zurich.request.RoadEntity> lookupPlace(@Query("x") double x, @Query("y") double y);

    /**
     * serverId and version together name the point. token lets the reply carry the player's own
     * rating and comment.
     */
    @GET("pointDetail")
    Call<PointDetail> getPointDetail(@Query("serverId") int serverId, @Query("version") int version, @Query("token") String token);

    /**
     * page and limit select the slice; CommentPage.last tells when to stop.
     */
    @GET("pointComments")
    Call<CommentPage> getPointComments(@Query("serverId") int serverId, @Query("version") int version, @Query("page") int page, @Query("limit") int limit);

    /**
     * Live bus list of a station.
     */
    @GET("station")
    Call<BusStation> getStation(@Query("stationId") int stationId);

    /**
     * The field named token carries the login token, and fcmToken carries the push token.
     */
    @FormUrlEncoded
    @POST("sendFcmToken")
    Call<ResponseBody> sendFcmToken(@Field("playerId") int playerId, @Field("fcmToken") String fcmToken, @Field("token") String loginToken);

    /**
     * A reported event at x, y with its text, a base64 image and a base64 voice note.
     */
    @FormUrlEncoded
    @POST("setUserEvent")
    Call<Boolean> setUserEvent(@Field("version") int version, @Field("token") String token, @Field("x") double x, @Field("y") double y,
                               @Field("description") String description, @Field("image") String image, @Field("audio") String audio);

    /**
     * snapX/snapY and gpsX/gpsY are two separate positions for the same report.
     */
    @FormUrlEncoded
    @POST("saveUserEvent")
    Call<Boolean> saveUserEvent(@Field("token") String token, @Field("type") String type, @Field("snapX") double snapX, @Field("snapY") double snapY,
                                @Field("gpsX") double gpsX, @Field("gpsY") double gpsY, @Field("speed") int speed, @Field("degree") float degree,
                                @Field("delay") long delay);
}
