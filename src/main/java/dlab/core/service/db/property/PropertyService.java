package dlab.core.service.db.property;

import dlab.core.boot.BootStrap;
import dlab.core.model.db.property.InstanceProperty;
import dlab.core.service.db.BaseDbService;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;

/** DF_INSTANCE_PROPERTY: a null value or 'NO DATA' means the property is not set. */
@Service
public class PropertyService extends BaseDbService {

	/** This instance's set properties of one group, or of all groups when propertyGroupId is null. */
	public List<InstanceProperty> loadList(String propertyGroupId) {
		String sql = "SELECT INSTANCE_ID, PROPERTY_GROUP_ID, PROPERTY_ID, PROPERTY_VALUE FROM DF_INSTANCE_PROPERTY"
				+ " WHERE INSTANCE_ID = :instanceId AND PROPERTY_VALUE IS NOT NULL AND PROPERTY_VALUE != 'NO DATA'";
		MapSqlParameterSource source = new MapSqlParameterSource("instanceId", BootStrap.getInstanceId());
		if (propertyGroupId != null) {
			sql += " AND PROPERTY_GROUP_ID = :propertyGroupId";
			source.addValue("propertyGroupId", propertyGroupId);
		}
		sql += " ORDER BY PROPERTY_GROUP_ID, PROPERTY_ID";
		return jdbcTemplate.query(sql, source, new BeanPropertyRowMapper<InstanceProperty>(InstanceProperty.class));
	}

	/** The value set for any instance, or null when there is none. */
	public String getInstanceValue(String instanceId, String propertyGroupId, String propertyId) {
		String sql = "SELECT PROPERTY_VALUE FROM DF_INSTANCE_PROPERTY"
				+ " WHERE INSTANCE_ID = :instanceId AND PROPERTY_GROUP_ID = :propertyGroupId AND PROPERTY_ID = :propertyId"
				+ " AND PROPERTY_VALUE IS NOT NULL AND PROPERTY_VALUE != 'NO DATA'";
		MapSqlParameterSource source = new MapSqlParameterSource("instanceId", instanceId)
				.addValue("propertyGroupId", propertyGroupId)
				.addValue("propertyId", propertyId);
		List<String> values = jdbcTemplate.queryForList(sql, source, String.class);
		return values.isEmpty() ? null : values.get(0);
	}
}
