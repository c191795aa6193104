package dlab.core.service.db;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Shared JDBC access for the DF_* services. Columns are the model's stored fields in UPPER_SNAKE,
 * so filter keys are checked against that whitelist and values always go in as named parameters.
 */
public abstract class BaseDbService {
	private static final Logger log = LoggerFactory.getLogger(BaseDbService.class);

	// lazy: file mode can run without a DataSource as long as no query is made
	@Lazy
	@Autowired
	protected NamedParameterJdbcTemplate jdbcTemplate;

	/** SELECT * FROM table, with an equality filter for every non-null param entry named like a model field. */
	protected <T> List<T> select(Class<T> type, String table, Map<String, String> param, String orderBy) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table);
		MapSqlParameterSource source = new MapSqlParameterSource();
		if (param != null) {
			String glue = " WHERE ";
			for (Field field : columnFields(type)) {
				String value = param.get(field.getName());
				if (value == null) continue;
				sql.append(glue).append(column(field.getName())).append(" = :").append(field.getName());
				source.addValue(field.getName(), value);
				glue = " AND ";
			}
		}
		if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);

		return jdbcTemplate.query(sql.toString(), source, new BeanPropertyRowMapper<T>(type));
	}

	/** INSERT of every stored field of the bean. */
	protected int insert(String table, Object bean) {
		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		for (Field field : columnFields(bean.getClass())) {
			if (cols.length() > 0) {
				cols.append(", ");
				vals.append(", ");
			}
			cols.append(column(field.getName()));
			vals.append(':').append(field.getName());
		}
		String sql = "INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ")";
		return jdbcTemplate.update(sql, new BeanPropertySqlParameterSource(bean));
	}

	/** Runs a DELETE with the bean's properties as parameters; false (logged) when it fails. */
	protected boolean delete(String sql, Object bean) {
		try {
			int count = jdbcTemplate.update(sql, new BeanPropertySqlParameterSource(bean));
			log.info("{} rows deleted: {}", count, sql);
			return true;
		} catch (DataAccessException e) {
			log.error("delete failed: " + sql, e);
			return false;
		}
	}

	private static List<Field> columnFields(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Field field : type.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(XmlTransient.class)) continue;
			list.add(field);
		}
		return list;
	}

	/** propertyGroupId -> PROPERTY_GROUP_ID */
	private static String column(String property) {
		StringBuilder sb = new StringBuilder();
		for (char c : property.toCharArray()) {
			if (Character.isUpperCase(c)) sb.append('_');
			sb.append(Character.toUpperCase(c));
		}
		return sb.toString();
	}
}
