/*
 * Stores Program names in the program table with a generated id, plus per-program test rows in
 * program_test linked by program_id. Constructing the DAO creates both tables, sets
 * createForFactory as the Program factory's create function in ModelClassFactory, and removes
 * programs no longer used by LotInsertionTableModel. createForFactory reuses a stored program by
 * name or saves a new one, and save reads back the id the database assigned.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import spry.model.ModelClassFactory;
import spry.model.Program;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseUtils;

public class ProgramDao extends AbstractSqlDao<Program> {

	private static final String TABLE="program";
	private static final String TEST_TABLE="program_test";

	/**
	 * Sets up the tables, registers the factory create function
	 * and removes programs no longer referenced.
	 */
	public ProgramDao() {
		// The tables must exist before pruning runs and before the factory can call
		// createForFactory.
		createTable();
		ModelClassFactory.getFactory(Program.class).setCreateFunc(this::createForFactory);
		deleteOldPrograms();

	}
	@Override
	public Optional<Program> get(long id) {
		return null;
	}

	/**
	 * Looks up programs by name in the single program table.
	 * Single quotes are stripped from the name before querying.
	 */
	public List<Program> get(String name) {
		// A null name finds nothing and runs no query.
		if (name==null) return Lists.newArrayList();
		DatabaseConnectionManager.getInstance();
		// The name is placed directly in the SQL text, so quotes are removed first: "AB'C" is
		// queried as "ABC".
		if (name.indexOf("'")>-1)name=name.replaceAll("'","");
		String query="select id,name from " + TABLE + " where name=\'" + name + "\'";
		List<Program> progs=retrieve(query,this::makeProgramFromRsRow);
		if (!progs.isEmpty()) {
		}
		return progs;
	}


	private Program makeProgramFromRsRow(ResultSet rs) {
		try {
			Program prog= new Program(rs.getString(2));
			prog.setId(rs.getLong(1));
			return prog;
		} catch (SQLException se) {
			// Returning null makes retrieve drop the row instead of failing.
			return null;
		}
	}

	public void deleteOldPrograms() {
		// Without the insertion table there is nothing to compare against, so nothing is pruned.
		if (!DatabaseUtils.tableExists("LotInsertionTableModel")) {
			return;
		} else {
			List<String> updates = Lists.newArrayList();
			// Test rows are cleared first, while the program rows they join against still exist; a
			// test row is kept only when its program's name still appears in
			// LotInsertionTableModel.
			String cleanTestTable = "delete from " + TEST_TABLE 
				+ " where not exists (select 1 from " + TABLE + " p,LotInsertionTableModel li where p.id=program_id and p.name=li.Program)";
			updates.add(cleanTestTable);
			String cleanProgTable = "delete from " + TABLE + " where not exists (select 1 from LotInsertionTableModel li where name=li.Program)";
			updates.add(cleanProgTable);
			runUpdate(updates);
		}
	}
	@Override
	public List<Program> getAll() {
		return null;
	}

	@Override
	/**
	 * Also sets the ID.
	 */
	public boolean save(Program t) {
		// The unique constraint on name turns a repeat insert into a uniqueness error, which is
		// skipped, so the lookup that follows finds the existing row's id in either case.
		runParameterizedUpdate("insert into " + TABLE + " (name) values (?)", t.getName());
		String getPidQuery="select id from " + TABLE + " where name = ?";
		try(PreparedStatement pidStmt=DatabaseConnectionManager.getInstance().
				getCurrentConnection().prepareStatement(getPidQuery) ) {
			pidStmt.setString(1,t.getName());
			try(ResultSet rsp = pidStmt.executeQuery()) {

				while (rsp.next()) {
					long id=rsp.getLong(1);
					// For a row whose id is null, an id is taken from the clock, and the row is
					// deleted and reinserted with that id. Locking on this DAO stops two such
					// repairs from running at the same time.
					if (!rsp.wasNull()) {
						t.setId(id);
					} else {
						synchronized (this) {
						  t.setId(System.currentTimeMillis());
						  runParameterizedUpdate("delete from " + TABLE + " where name=?", t.getName());
						  runParameterizedUpdate("insert into " + TABLE + " (id,name) values(?,?)", t.getId(), t.getName());
						}
					}
				}
			}
		} catch (SQLException se1) {
			throw new DaoException(se1);
		}
		return true;
	}

	private void runParameterizedUpdate(String command, Object... params) {
		runSaveMultiple(ImmutableList.<Object[]>of(params), null, command, (ps, values) -> {
			try {
				for (int i = 0; i < values.length; i++) {
					ps.setObject(i + 1, values[i]);
				}
				ps.addBatch();
			} catch (SQLException se) {
				throw new DaoException(se);
			}
		});
	}

	@Override
	/**
	 * Also deletes test details table rows
	 */
	public void delete(Program t) {
		if (t==null) {
			return;
		} else if (t.getId()==null) {
			logger.info("Cannot delete non-persistent program "  + t.getName());
			return ;
		} else {
			List<String> deletes=Lists.newArrayList();
			// Test rows go first because program_test refers to program.id through the foreign key
			// built in createTable.
			String testDel = "delete from " + TEST_TABLE + " where program_id=" + t.getId().toString();
			deletes.add(testDel);
			String progDel="delete from " + TABLE + " where id = " + t.getId().toString();
			deletes.add(progDel);
			runUpdate(deletes);
		}
	}

	@Override
	public void createTable() {
	    DatabaseConnectionManager manager= DatabaseConnectionManager.getInstance();

		// The primary key, unique and foreign key clauses come from the connection manager, so
		// their SQL depends on the database it serves.
		String create="create table if not exists " + TABLE + " ( " + manager.getPrimaryKeyLine() +
				", name varchar, " +
				manager.getUniqueConstraint(ImmutableList.of("name")) + ")";
		System.out.println(create);
		String createTestTable = "create table if not exists " + TEST_TABLE + " (" + manager.getPrimaryKeyLine() +
				", program_id integer, name varchar, test_number int, test_index int, test_subtype varchar, " +
				manager.getUniqueConstraint(ImmutableList.of("program_id","test_number","name")) + ", " +
				manager.getForeignKeyLine(TEST_TABLE,"program_id",TABLE,"id") +
				")";
		System.out.println(createTestTable);
		runUpdate(ImmutableList.of(create,createTestTable));

		/*Migration: add any columns missing from an older program table */
		Map<String,String> newishCols=Maps.newTreeMap();
		// Lists columns to add to an existing program table that lacks them; the TreeMap passes
		// them in sorted order, id before name.
		newishCols.put("id","int");
		newishCols.put("name","varchar");
		addColumnsIfMissing(TABLE,newishCols);
	}

	/**
	 * Returns the stored program with this name, or creates and saves a new one.
	 */
	public Program createForFactory(String name) {
		// Returns the first match when several rows share the name; otherwise save gives the new
		// program its id before it is returned.
		List<Program> existingList = get(name);
		if (!existingList.isEmpty()) {
			return existingList.get(0);
		}
		Program p=new Program(name);
		save(p);
		return p;
	}

}
