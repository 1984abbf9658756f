/*
 * 替身：代替API模块的远程实体服务，本服务只把它交给Logic，不调用其成员。
 */
package com.af.v4.system.api;

import org.springframework.stereotype.Service;

/**
 * 远程实体服务
 */
@Service
public class RemoteEntityService {
}
