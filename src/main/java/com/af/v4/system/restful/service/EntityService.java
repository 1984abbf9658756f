package com.af.v4.system.restful.service;

import org.springframework.stereotype.Service;

/**
 * 实体服务，作为 entity 交给Logic
 */
@Service
public class EntityService {
}
