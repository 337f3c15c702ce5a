package com.beardedhen.formhatcher.server.requests.login;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.server.FormEncodedRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Signs in with a form-encoded POST of the username and password; the reply carries the access
 * token.
 */
public class LoginRequest extends FormEncodedRequest {

    private String username;
    private String password;

    public LoginRequest(Context context, String username, String password) {
        super(context);
        this.username = username;
        this.password = password;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/login";
    }

    @Override
    public Class<?> getResponseClass() {
        return LoginResponse.class;
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("username", username);
        parameters.put("password", password);
        return parameters;
    }
}
