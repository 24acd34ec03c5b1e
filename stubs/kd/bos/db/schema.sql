-- Tables of the stand-in DB (an embedded H2 database) for the module's raw SQL. Each "--@" line
-- maps the next table onto the entity store: table, entity path, own id column, and for entry
-- tables the column that holds the id of the row one level up. Other columns are "f" + field.

--@ t_bd_flexauxpropdata bd_flexauxpropdata fid
create table t_bd_flexauxpropdata (fid bigint primary key, fvalue varchar);

--@ t_mrp_benchmarkmgentry mrp_benchmarkmgroup.entryentity fentryid fid
create table t_mrp_benchmarkmgentry (fid bigint, fentryid bigint primary key, fseq int,
    fbenchreplacematerial bigint, fbenchmaterial bigint, flinkpathid_tag varchar, frelymaterialids_tag varchar);

--@ t_mrp_adjustsuggest mrp_adjustsuggest fid
create table t_mrp_adjustsuggest (fid bigint primary key, fsupplier bigint, fpurchaser bigint);

--@ t_mrp_assdetailentry mrp_assdetail.entryentity fentryid fid
create table t_mrp_assdetailentry (fid bigint, fentryid bigint primary key, fmaterial bigint, fiskeypart boolean);
