package app.network.api;

import app.map2.ApiResponse;
import app.map2.ConfirmAnswer;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The where-is (location sharing) service at http://locator.example/ (ServiceFactory). Every call
 * is a form POST to the path named after the method; userId is the caller's own player id.
 */
public interface WhereApi {

    /**
     * The caller's position for the player who asked for it; -1 values mean "no location".
     */
    @FormUrlEncoded
    @POST("sendLocation")
    Call<Void> sendLocation(@Field("userId") int userId, @Field("token") String token, @Field("city") String city, @Field("playerId") int playerId,
                            @Field("lng") double lng, @Field("lat") double lat, @Field("accuracy") double accuracy, @Field("time") long time);

    /**
     * The caller's answer to playerId's request to see their location.
     */
    @FormUrlEncoded
    @POST("updateStatus")
    Call<Void> updateStatus(@Field("userId") int userId, @Field("token") String token, @Field("city") String city, @Field("playerId") int playerId,
                            @Field("status") ConfirmAnswer status);

    /**
     * This is the only call here that returns a body: the follower and following lists. The field
     * named token is the login token, and fcmToken is the push token.
     */
    @FormUrlEncoded
    @POST("registerToken")
    Call<ApiResponse> registerToken(@Field("playerId") int playerId, @Field("token") String token, @Field("city") String city,
                                    @Field("name") String fullName, @Field("fcmToken") String fcmToken);

    /**
     * Ask the player with this badge (id) to share their location.
     */
    @FormUrlEncoded
    @POST("sendWhereIsRequest")
    Call<Void> sendWhereIsRequest(@Field("userId") int userId, @Field("token") String token, @Field("city") String city, @Field("badge") int badge);

    /**
     * Stop following playerId.
     */
    @FormUrlEncoded
    @POST("addWhere")
    Call<Void> addWhere(@Field("userId") int userId, @Field("token") String token, @Field("city") String city, @Field("playerId") int playerId);

    /**
     * Remove playerId from the caller's followers.
     */
    @FormUrlEncoded
    @POST("cancelWhereConfirm")
    Call<Void> cancelWhereConfirm(@Field("userId") int userId, @Field("token") String token, @Field("city") String city, @Field("playerId") int playerId);

    /**
     * Ask a followed player for their current location.
     */
    @FormUrlEncoded
    @POST("locate")
    Call<Void> locate(@Field("userId") int userId, @Field("token") String token, @Field("city") String city, @Field("playerId") int playerId);
}
