/*
 * Three MyBatis selects with identical SQL, so each returned name shows which database ran that
 * statement.
 */
package example;

import org.apache.ibatis.annotations.Select;

/**
 * One statement per route; each answers with the name of the database that runs it.
 */
public interface NameMapper {

    @Select("select name from db_name")
    String user();

    @Select("select name from db_name")
    String order();

    @Select("select name from db_name")
    String other();
}
