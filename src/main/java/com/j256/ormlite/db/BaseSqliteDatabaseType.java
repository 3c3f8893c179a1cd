package com.j256.ormlite.db;

import com.j256.ormlite.field.DataPersister;
import com.j256.ormlite.field.FieldConverter;
import com.j256.ormlite.field.types.BigDecimalStringType;

public abstract class BaseSqliteDatabaseType extends BaseDatabaseType implements DatabaseType {

	/**
	 * One shared converter instance serves every boolean field.
	 */
	private static final FieldConverter booleanConverter = new BooleanNumberFieldConverter();

	@Override
	public FieldConverter getFieldConverter(DataPersister dataPersister) {
		// we are only overriding certain types
		switch (dataPersister.getSqlType()) {
			case BOOLEAN :
				// we are storing booleans as numbers
				return booleanConverter;
			case BIG_DECIMAL :
				// we are storing big-decimals as Strings
				return BigDecimalStringType.getSingleton();
			default :
				// All other SQL types keep the base class's converter unchanged.
				return super.getFieldConverter(dataPersister);
		}
	}
}
