/*
 * 替身：代替API模块的远程Logic服务，以HTTP调用另一服务的 /logic/{logicName}；
 * 各服务的地址取自配置 remote.<服务名>。
 */
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * 远程Logic服务
 */
@Service
public class RemoteLogicService {
    private final Environment environment;
    private final RestTemplate restTemplate;

    public RemoteLogicService(Environment environment, RestTemplateBuilder restTemplateBuilder) {
        this.environment = environment;
        this.restTemplate = restTemplateBuilder.build();
    }

    /**
     * 调用远程服务的Logic
     *
     * @param serviceName 服务名称
     * @param logicName   逻辑别名
     * @param params      参数（JSON）
     * @param source      调用来源，写入请求头 from-source
     * @return 远程服务的响应
     */
    public R<Object> run(String serviceName, String logicName, String params, String source) {
        String baseUrl = environment.getRequiredProperty("remote." + serviceName);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("from-source", source);
        return restTemplate.exchange(baseUrl + "/logic/" + logicName, HttpMethod.POST, new HttpEntity<>(params, headers),
                new ParameterizedTypeReference<R<Object>>() {
                }).getBody();
    }
}
