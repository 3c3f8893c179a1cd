#!/usr/bin/env python3
"""Builds src/main/res/raw/food, the gzipped SQLite food database that DatabaseInstaller installs.

Run from anywhere: python3 src/main/dbseed/build_food_db.py
Reads schema.sql and seed.json beside this file. Needs the 'cryptography' package.

Points and the encrypted nutrients are written the way DataUtil.encryptPoints does:
AES/ECB/PKCS5Padding, key = first 16 bytes of SHA-256("POINTS_DECRYPTION_KEY"), plaintext =
the row's id followed by Java's Float.toString of the value.
"""
import gzip
import hashlib
import json
import math
import os
import sqlite3
import tempfile

from cryptography.hazmat.primitives import padding
from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'res', 'raw', 'food')
DB_VERSION = 10                 # DatabaseHelper.DB_VERSION
MIN_SIZE = 2048000              # DatabaseInstaller.MIN_DB_FILE_SIZE
KEY = hashlib.sha256(b'POINTS_DECRYPTION_KEY').digest()[:16]
FRACTIONS = {0.125: '1/8', 0.25: '1/4', 0.33: '1/3', 0.5: '1/2', 0.67: '2/3', 0.75: '3/4'}


def java_float(value):
    value = round(float(value), 2)
    return '%.1f' % value if value == int(value) else repr(value)


def encrypt(item_id, value):
    padder = padding.PKCS7(128).padder()
    data = padder.update((str(item_id) + java_float(value)).encode('utf-8')) + padder.finalize()
    encryptor = Cipher(algorithms.AES(KEY), modes.ECB()).encryptor()
    return encryptor.update(data) + encryptor.finalize()


def points(nutrients, factor=1.0):
    """Utils.FoodPointsV2Float of the portion's protein, carbs, fibre and fat (no alcohol, no sugar alcohol)."""
    fibre, fat, protein, carbs = nutrients[1], nutrients[2], nutrients[3], nutrients[4]
    return max(0.0, (protein * 16.0 + carbs * 19.0 + fat * 45.0 - fibre * 14.0) * factor / 175.0)


def round_points(value):
    """Utils.WWMathRound: half up, as the app rounds points."""
    return int(math.floor(value + 0.5))


def band(points, offset):
    """The browse points filter's sequence value: spinner rows 0, 1-2, 3-4, 5-6 and 7+ points select
    sequence 1..5 for foods, 6..10 for meals and 11..15 for recipes (offset 0, 5, 10)."""
    return offset + (1 if points <= 0 else min((points + 1) // 2 + 1, 5))


def portion_size(qty):
    whole, part = int(qty), round(qty - int(qty), 2)
    text = FRACTIONS.get(part, '')
    return str(whole) if not text else (text if whole == 0 else '%d %s' % (whole, text))


def build(db, seed):
    db.execute("INSERT INTO android_metadata VALUES ('en_US')")
    for table, column_id, column_name, rows in (
            ('food_portion_def', 'portion_type_id', 'portion_name', seed['portion_defs']),
            ('preparation_style', 'preparation_style_id', 'preparation_style_name', seed['prep_styles']),
            ('cuisine', 'cuisine_id', 'cuisine_desc', seed['cuisines']),
            ('special_diet_category', 'diet_cat_id', 'diet_cat_name', seed['diets']),
            ('course', 'course_id', 'course_name', seed['courses']),
            ('occasion', 'occasion_id', 'occasion_name', seed['occasions']),
            ('difficulty_level', 'difficulty_level_id', 'difficulty_level_desc', seed['difficulties'])):
        db.executemany('INSERT INTO %s (%s, %s) VALUES (?, ?)' % (table, column_id, column_name),
                       [(int(k), v) for k, v in rows.items()])
    db.executemany('INSERT INTO content_category (content_category_id, content_category_name, content_type_flag, is_core) '
                   'VALUES (?, ?, ?, ?)', seed['categories'])
    db.executemany('INSERT INTO food_manufacturer (manufacturer_id, manufacturer_desc, display_in_rest_list) VALUES (?, ?, ?)',
                   seed['manufacturers'])

    portion_points = {}     # (food, portion) -> (points of the portion, its qty)
    filling = {}
    for f in seed['foods']:
        fid, cuisines = f['id'], f.get('cuisine', [])
        satisfaction = f.get('satisfaction', 0)
        filling[fid] = satisfaction == 1000
        for p in f['portions']:
            pid, type_id, qty, weight, weight_type, nutrients, default, prep = p
            value = round_points(points(nutrients))
            portion_points[(fid, pid)] = (points(nutrients), qty)
            if default == 'Y':
                default_points = value
            db.execute('INSERT INTO food_portion (food_item_id, portion_id, portion_type_id, portion_size, weight_type, weight, qty, '
                       'default_portion_flag, calorie, fibre, total_fat, is_set_points, portion_sugar_alcohol, portion_alcohol, '
                       'portion_protein, portion_total_carb, pv2_points_value, preparation_style_id, is_zero_point_food_flag, '
                       'satisfaction_indicator, show_portion_weight) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)',
                       (fid, pid, type_id, portion_size(qty), weight_type, weight, qty, default, nutrients[0], nutrients[1],
                        nutrients[2], f.get('set_points', 0), encrypt(fid, 0), encrypt(fid, 0), encrypt(fid, nutrients[3]),
                        encrypt(fid, nutrients[4]), value, prep, f.get('zero_point', 0), satisfaction, 1 if weight_type == 'g' else 0))
        if f.get('zero_point'):
            default_points = 0
        db.execute('INSERT INTO food_item (food_item_id, food_item_name, brand_name, cuisine1_id, cuisine2_id, manufacturer_id, '
                   'point_off, is_core, has_set_points, restaraunt_flag, generic_flag, category_id, pv2_point_off, '
                   'is_zero_point_food_flag, satisfaction_indicator, food_source, sequence) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)',
                   (fid, f['name'], f.get('brand'), cuisines[0] if cuisines else None, cuisines[1] if len(cuisines) > 1 else None,
                    f.get('manufacturer', 0), default_points, f.get('core', 'N'), f.get('set_points', 0), f.get('restaurant', 0),
                    f.get('generic', 0), f['category'], encrypt(fid, default_points), f.get('zero_point', 0), satisfaction,
                    2 if f.get('manufacturer') else 1, band(default_points, 0)))
        db.execute('INSERT INTO food_item_category VALUES (?, ?)', (f['category'], fid))

    def item_points(food, portion, qty):
        value, portion_qty = portion_points[(food, portion)]
        return value * qty / portion_qty

    recipe_points = {}
    for r in seed['recipes']:
        rid = r['id']
        total = 0.0
        for seq, (food, portion, qty, note) in enumerate(r['ingredients'], 1):
            total += item_points(food, portion, qty)
            db.execute('INSERT INTO recipe_ingradient VALUES (?, ?, ?, ?, ?, ?, ?)', (rid, seq, food, portion, qty, 'N', note))
        for seq, text in enumerate(r['steps'], 1):
            db.execute('INSERT INTO recipe_instruction VALUES (?, ?, ?)', (rid, seq, text))
        per_serving = round_points(total / r['servings'])
        recipe_points[rid] = total / r['servings']
        db.execute('INSERT INTO recipe (recipe_id, recipe_name, recipe_desc, content_subcategory_id, cuisine_id, difficulty_level_id, '
                   'no_of_serving, cook_time, total_time, other_time, prep_time, is_core, POINT_PER_SERVING_PV2, sequence) '
                   'VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)',
                   (rid, r['name'], r['desc'], r['category'], r['cuisine'], r['difficulty'], r['servings'], r['cook'],
                    r['prep'] + r['cook'], 0, r['prep'], 'N', encrypt(rid, per_serving), band(per_serving, 10)))
        for table, column, ids in (('recipe_course', 'course_id', r['courses']), ('recipe_occasion', 'occasion_id', r['occasions']),
                                   ('recipe_diet_cat', 'diet_cat_id', r['diets'])):
            db.executemany('INSERT INTO %s (recipe_id, %s) VALUES (?, ?)' % (table, column), [(rid, i) for i in ids])

    db.executemany('INSERT INTO meal_type (meal_type_id, meal_type_name, meal_type_order) VALUES (?, ?, ?)', seed['meal_types'])
    for m in seed['meals']:
        mid = m['id']
        total = nocount = 0
        all_filling = True
        for seq, item in enumerate(m['items'], 1):
            if item[0] == 'recipe':
                value = round_points(recipe_points[item[1]] * item[2])
                all_filling = False
                db.execute('INSERT INTO meal_item (meal_id, item_seq, recipe_id, qty) VALUES (?, ?, ?, ?)', (mid, seq, item[1], item[2]))
            else:
                food, portion, qty = item
                value = round_points(item_points(food, portion, qty))
                all_filling = all_filling and filling[food]
                db.execute('INSERT INTO meal_item (meal_id, item_seq, food_item_id, portion_id, qty) VALUES (?, ?, ?, ?, ?)',
                           (mid, seq, food, portion, qty))
            total += value
            if item[0] == 'recipe' or not filling[item[0]]:
                nocount += value
        db.execute('INSERT INTO meal (meal_id, meal_name, is_core, nocount_points, PV2_POINT_VALUE, SATISFACTION_INDICATOR, '
                   'sequence, sequence_nocount) VALUES (?, ?, ?, ?, ?, ?, ?, ?)',
                   (mid, m['name'], 'N', encrypt(mid, nocount), encrypt(mid, total), 1000 if all_filling else 0,
                    band(total, 5), band(nocount, 5)))
        db.executemany('INSERT INTO meal_meal_type (meal_id, meal_type_id) VALUES (?, ?)', [(mid, t) for t in m['types']])
        db.executemany('INSERT INTO meal_diet_cat (meal_id, diet_cat_id) VALUES (?, ?)', [(mid, d) for d in m['diets']])

    db.executemany('INSERT INTO exercise (exer_id, exer_name, intensity_id) VALUES (?, ?, ?)', seed['activities'])


def main():
    with open(os.path.join(HERE, 'schema.sql')) as f:
        schema = f.read()
    with open(os.path.join(HERE, 'seed.json')) as f:
        seed = json.load(f)
    fd, path = tempfile.mkstemp(suffix='.db')
    os.close(fd)
    os.remove(path)
    try:
        db = sqlite3.connect(path)
        db.executescript(schema)
        build(db, seed)
        db.execute('PRAGMA user_version = %d' % DB_VERSION)
        db.commit()
        # The installer rejects files under MIN_SIZE bytes: grow the file with a zero-filled table
        # and drop it again, which leaves free (all-zero) pages that gzip shrinks to almost nothing.
        size = os.path.getsize(path)
        if size < MIN_SIZE + 65536:
            db.execute('CREATE TABLE padding (b BLOB)')
            db.execute('INSERT INTO padding VALUES (zeroblob(?))', (MIN_SIZE + 65536 - size,))
            db.commit()
            db.execute('DROP TABLE padding')
            db.commit()
        db.close()
        with open(path, 'rb') as f:
            data = f.read()
    finally:
        os.remove(path)
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, 'wb') as f:
        with gzip.GzipFile(filename='', mode='wb', fileobj=f, mtime=0) as gz:
            gz.write(data)
    print('%s: %d bytes (%d unpacked)' % (os.path.normpath(OUT), os.path.getsize(OUT), len(data)))


if __name__ == '__main__':
    main()
