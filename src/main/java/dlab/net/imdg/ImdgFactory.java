/*
 * Maps a store type name to its Spring-managed store bean, with an empty type meaning the
 * Hazelcast store.
 */
package dlab.net.imdg;

import dlab.core.config.ApplicationConfig;
import dlab.core.util.StringUtil;
import dlab.net.imdg.hazelcast.HazelcastImdg;
import dlab.net.imdg.redis.RedisImdg;

public class ImdgFactory
{
	/**type에 해당하는 BaseImdg 구현체 반환 (type이 비어 있으면 hazelcast)*/

	public static BaseImdg getImdg(String type) {
		BaseImdg baseImdg = null;
		if(StringUtil.isEmpty(type) ) {
			baseImdg = ApplicationConfig.getBean(HazelcastImdg.class);
		} else {
			// The match is exact and case-sensitive; any other value, such as "Redis", leaves the
			// result null, which ImdgManager.init treats as no store.
			switch(type) {
				case "redis" :
					baseImdg = ApplicationConfig.getBean(RedisImdg.class);
					break;
				case "hazelcast" :
					baseImdg = ApplicationConfig.getBean(HazelcastImdg.class);
					break;
			}
		}
		return baseImdg;
	}

}
